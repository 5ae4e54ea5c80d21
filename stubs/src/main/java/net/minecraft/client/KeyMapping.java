// Stand-in for the game's key binding: the key it is bound to.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final InputConstants.Key key;

    public KeyMapping(int keyCode) {
        key = new InputConstants.Key(keyCode);
    }
}
