// Stand-in for the game host (Forge loading the mod): starts the mod in a game directory and lets a person use its screens from a terminal.
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public final class HostExample {
    private static final String MOD_CLASS = "com.selladex.dlc_manager.DlcManagerMod";

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: HostExample <game dir> [--server]");
            System.exit(2);
        }
        boolean server = args.length > 1 && "--server".equals(args[1]);
        FMLPaths.loadAbsolutePaths(Path.of(args[0]));
        FMLEnvironment.dist = server ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        // This thread becomes the game thread.
        Minecraft minecraft = server ? null : Minecraft.m_91087_();

        Class<?> modClass = Class.forName(MOD_CLASS);
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalStateException(MOD_CLASS + " carries no @Mod");
        }
        modClass.getDeclaredConstructor().newInstance();
        System.out.println("Constructed mod " + mod.value() + " on " + FMLEnvironment.dist);

        if (server) {
            System.out.println("Server config loaded: " + FMLPaths.CONFIGDIR.get().resolve(mod.value()).resolve("config-server.json5"));
            // The process ends right after construction, while a Forge dedicated server goes on to
            // load a world and keep running.
            System.exit(0);
        }

        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                .orElseThrow(() -> new IllegalStateException("the mod registered no config screen"));
        minecraft.m_91152_(factory.screenFunction().apply(minecraft, null));
        print(minecraft);

        System.out.println("Commands: click X Y | type TEXT | key esc|enter|backspace|tab | scroll X Y DELTA | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (minecraft.f_91080_ != null && (line = in.readLine()) != null) {
            String[] words = line.trim().split(" ");
            Screen screen = minecraft.f_91080_;
            try {
                switch (words[0]) {
                    case "quit" -> System.exit(0);
                    case "click" -> {
                        double x = Double.parseDouble(words[1]);
                        double y = Double.parseDouble(words[2]);
                        // Press and release arrive together at one point with button 0, while the
                        // game delivers them as two separate input events.
                        screen.m_6375_(x, y, 0);
                        screen.m_6348_(x, y, 0);
                    }
                    case "type" -> line.trim().substring(4).trim().chars().forEach(c -> screen.charTyped((char) c));
                    case "key" -> screen.keyPressed(switch (words[1]) {
                        case "esc" -> 256;
                        case "enter" -> 257;
                        case "tab" -> 258;
                        case "backspace" -> 259;
                        default -> throw new IllegalArgumentException("unknown key " + words[1]);
                    });
                    case "scroll" -> screen.m_6050_(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                            Double.parseDouble(words[3]));
                    default -> throw new IllegalArgumentException("unknown command " + words[0]);
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                System.out.println("? " + e.getMessage());
                continue;
            }
            // One tick runs per command, while the running game ticks 20 times a second whether or
            // not input arrives.
            minecraft.runTick();
            print(minecraft);
        }
        System.out.println(minecraft.f_91080_ == null ? "No screen left; the host ends." : "Input ended.");
        System.exit(0);
    }

    private static void print(Minecraft minecraft) {
        if (minecraft.f_91080_ == null) {
            return;
        }
        System.out.println("== " + minecraft.f_91080_.getClass().getName() + " ==");
        System.out.println(minecraft.renderScreen(0, 0).dump());
    }
}
