package com.valsavik.truewindow.mixin;

import com.valsavik.truewindow.ConfigHandler;
import com.valsavik.truewindow.TrueWindowClean;

import net.minecraft.client.settings.GameSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameSettings.class)
public abstract class GameSettingsMixin {

    /**
     * The shadowed name must match the field in the runtime GameSettings class exactly, or the
     * mixin fails to apply.
     */
    @Shadow
    public boolean field_74353_u;

    /**
     * Hooks into GameSettings to swap Vanilla Fullscreen for Borderless.
     * Injects at the end of loadOptions().
     */
    @Inject(method = "loadOptions", at = @At("RETURN"))
    private void onAfterLoad(CallbackInfo ci) {
        // Runs after loadOptions has filled the flag from options.txt. With borderless disabled,
        // the vanilla fullscreen value stays as loaded.
        if (ConfigHandler.enableBorderless) {
            // Check if Vanilla Fullscreen is enabled in options.txt
            if (this.field_74353_u) {
                System.out.println("[TrueWindow] Redirecting to Borderless...");

                // Disable Vanilla Fullscreen
                this.field_74353_u = false;
                
                // Enable Borderless instead
                TrueWindowClean.setFullscreenInternal(true);
            }
        }
    }
}
