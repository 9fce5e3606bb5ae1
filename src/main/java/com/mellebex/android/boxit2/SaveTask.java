package com.mellebex.android.boxit2;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.TimerTask;

/**
 * Writes boxit2.ds in a fixed order that the loader must read back the same way. The order is
 * options bits (1 sfx, 2 music, 4 controls on the left), initialSelection, hintDialogs, savedValue, progress
 * length, progress bytes, then title and author as UTF.
 */
final class SaveTask extends TimerTask {

    private GameView game;

    SaveTask(GameView game) {
        this.game = game;
    }

    /**
     * synchronized, so two runs of one task never write the file at once.
     */
    @Override
    public final synchronized void run() {

        FileOutputStream fos = null;
        try {
            fos = game.createInternalFile("boxit2.ds");
            DataOutputStream os = new DataOutputStream(fos);

            byte options = 0;
            if(game.sound.sfxEnabled) {
                options |= 1;
            }
            if(game.sound.musicEnabled) {
                options |= 2;
            }
            if(game.controlsLeft) {
                options |= 4;
            }
            os.write(options);

            os.writeByte(game.initialSelection);

            os.writeByte(game.hintDialogs);
            os.writeByte(game.savedValue);

            // The length is stored in one byte, so levelProgress must have at most 255 entries.
            os.write(game.levelProgress.length);
            os.write(game.levelProgress);

            os.writeUTF(game.titleText.toString());
            os.writeUTF(game.authorText.toString());

            os.close();
            fos.close();
        } catch(Exception ignored) {
        } finally {
            try {
                fos.close();
            } catch(Exception ignored) {}
        }
    }
}
