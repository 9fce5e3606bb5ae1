/*
 * Runs the score and leaderboard screens against a local score server, started as a separate Java
 * process when a test needs it and destroyed after each test. submit posts other players' scores
 * straight to it, so the game's own submission gets a known rank. Tests without a server check the
 * retry and fallback paths.
 */
package com.mellebex.android.boxit2;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class ServerTest extends GameDriver {

    Process server;

    /** Starts the stand-in score server on port 80 of this machine, where api.example points. */
    void startServer() throws Exception {
        // Uses the running JDK's java launcher to run the server source file directly, with errors
        // merged into the same output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Reading the first line blocks until the server announces itself or exits, and the line
        // becomes the failure message.
        assertTrue(line, line != null && line.startsWith("score server listening"));
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting after destroy lets the process end before the next test starts another one
            // on the same port.
            server.waitFor();
        }
    }

    /** Another player's score, sent to the server as the game sends one. */
    static void submit(String name, int score) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/GServ/serv").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Builds the same form as a mode 0 score submission: a name in n and a score in s0.
            out.write(("mode=0&n=" + name + "&s0=" + score).getBytes());
        }
        assertEquals(200, c.getResponseCode());
        // Reads the whole reply so the exchange completes.
        c.getInputStream().readAllBytes();
    }

    @Test
    public void submittingAScoreShowsTheRankAndKeepsTheId() throws Exception {
        startServer();
        // Best is given id 1. Kim's score then has one higher score ahead, so the server answers
        // place 1 and id 2, and the game shows rank 2.
        submit("Best", 100000);
        toScoreMenu();
        key(KEYCODE_DPAD_CENTER); // Yes, without a name
        waitAt(9, 1, 5000);
        key(KEYCODE_K);
        key(KEYCODE_I);
        key(KEYCODE_M);
        key(KEYCODE_ENTER);
        waitAt(8, 2, 10000);
        assertEquals("Your rank: 2||Thank you for playing.", game.loadLabel(72));
        assertEquals("2", game.authorText.toString()); // the server's id for this player
        save("rank");
        key(KEYCODE_DPAD_CENTER);
        waitAt(4, 0, 5000);
        // After a relaunch the id is still "2", so it was saved.
        stop();
        launch();
        waitAt(4, 6, 10000);
        assertEquals("2", game.authorText.toString());
        ServerRequest request = part("analytics");
        // The analytics request is filled with the stored id and name.
        game.onCommand((byte) 0);
        Hashtable<?, ?> params = field(ServerRequest.class, "params", request);
        assertEquals("2", params.get("id"));
        assertEquals("Kim", params.get("n"));
        assertEquals("local-partner-key", params.get("part")); // from properties.xml
    }

    @Test
    public void anUnreachableServerOffersARetry() throws Exception {
        toScoreMenu();
        key(KEYCODE_DPAD_CENTER);
        waitAt(9, 1, 5000);
        key(KEYCODE_K);
        key(KEYCODE_ENTER);
        // With no server listening, sending fails and the game offers a retry at (4, 5).
        waitAt(4, 5, 10000);
        key(KEYCODE_DPAD_CENTER); // Yes: sends again
        waitFor("the second try", 5000, () -> at(10, 12));
        waitAt(4, 5, 10000);
        tapHotspot(2); // No
        waitAt(4, 0, 5000);
    }

    @Test
    public void theLeaderboardListsTheBestTen() throws Exception {
        toMainMenu();
        tapHotspot(3); // no server yet
        waitFor("the request", 5000, () -> at(10, 13));
        waitAt(4, 0, 10000);
        startServer();
        submit("Alexandra", 500);
        for (int i = 1; i <= 10; i++) {
            // Eleven scores are sent in all, so the list of ten leaves out P1's 10. Names appear
            // shortened, as with Alexandra.
            submit("P" + i, i * 10);
        }
        tapHotspot(3);
        waitAt(8, 3, 10000);
        String list = game.loadLabel(75);
        assertTrue(list, list.startsWith("1. Alexan^500|2. P10^100|3. P9^90"));
        assertEquals(10, list.split("\\|").length);
        save("leaderboard");
        key(KEYCODE_DPAD_CENTER);
        waitAt(8, 4, 5000);
        key(KEYCODE_DPAD_CENTER);
        waitAt(4, 0, 5000);
    }

    @Test
    public void theFooterLinksOpenTheirAddresses() throws Exception {
        toMainMenu();
        // Each of hotspots 125 to 127 starts a view intent for an http address.
        for (int code = 125; code <= 127; code++) {
            tapHotspot(code);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertTrue(started.getDataString().startsWith("http://"));
        }
    }
}
