package com.selladex.dlc_manager.platform;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import java.nio.file.Path;

/**
 * The one place the mod asks the loader and the game where it runs.
 */
public final class CrossPlatformRuntime {
    private CrossPlatformRuntime() {}

    public static Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    public static Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    // A dedicated server has no chosen language, so it reads the en_us texts.
    public static String languageCode() {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return "en_us";
        }
        return Minecraft.m_91087_().f_91066_.f_92075_;
    }
}
