package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.screen.DlcConfigScreen;
import com.selladex.dlc_manager.core.DlcPathConfig;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The mod's start. The client loads config.json5 and registers the config screen behind the Mods
 * list's Config button; a dedicated server loads config-server.json5.
 */
@Mod(DlcPathConfig.MOD_ID)
public class DlcManagerMod {
    public DlcManagerMod() {
        if (FMLEnvironment.dist == Dist.CLIENT) {
            DlcPathConfig.loadClient();
            ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new DlcConfigScreen(parent)));
        } else {
            DlcPathConfig.loadServer();
        }
    }
}
