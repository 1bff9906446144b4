/*
 * Shows the mod's settings as a tabbed malilib config list, with Check update, Save and Cancel
 * buttons along the bottom. Each tab is its own DlcConfigScreen, whose options come from
 * DlcPathConfigClient right after syncFromConfig. Switching tabs with unsaved edits pushes them
 * into DlcPathConfig, builds the next screen from them, then loads the file again, so the edits
 * sit in the client options while the stored config matches the file. Save applies pending list
 * edits, copies them to DlcPathConfig and writes it. Cancel with edits asks first, and on
 * confirmation reloads and resyncs. Row widgets are replaced so every reset needs confirmation and
 * titleAnchor is edited as a cycling button.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.config.DlcPathConfigClient;
import com.selladex.dlc_manager.core.DlcPathConfig;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig;
import fi.dy.masa.malilib.config.gui.GuiModConfigs;
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble;
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase;
import fi.dy.masa.malilib.gui.widgets.WidgetSlider;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcConfigScreen extends GuiModConfigs {

    /*=== Member Variables and Constants ===*/
    private final Tab currentTab;
    /**
     * Starts at 220 from the constructor and is recomputed in initGui before the list widget is
     * created.
     */
    private int maxLabelWidth;
    /**
     * Assigned only by createListWidget, so it stays null until the list exists; hasEdits and
     * saveAndClose check for that.
     */
    private WidgetListConfigOptionsBase<?, ?> listWidget;
    /**
     * Recreated on every initGui call; updateSaveButtonState skips its work while this is still
     * null.
     */
    private ButtonGeneric saveButton;
    private ButtonGeneric cancelButton;
    private ButtonGeneric checkUpdateButton;
    /** Unsaved edits brought over from the tab this screen replaced. */
    private boolean carriedEdits;

    /**
     * The order of this array is the cycle order of the anchor button, and index 0 ("auto") is
     * also where unrecognised values fall back to.
     */
    private static final String[] TITLE_ANCHOR_VALUES = new String[]{
        "auto",
        "top_left",
        "top",
        "top_right",
        "left",
        "center",
        "right",
        "bottom_left",
        "bottom",
        "bottom_right"
    };

    /*=== Constructors ===*/
    public DlcConfigScreen(Screen parent) {
        // A screen opened without a tab starts on the paths tab.
        this(parent, Tab.PATHS);
    }

    /**
     * A null tab is resolved to PATHS both for the option list and for currentTab, so the list
     * shown and the disabled tab button always agree.
     */
    public DlcConfigScreen(Screen parent, Tab tab) {
        // Build filtered option list
        super(DlcPathConfig.MOD_ID, buildOptions(resolveTab(tab)), false,
                "dlc_manager.config.menu.title");
        // resolveTab runs a second time here because the super call above must come first and
        // cannot store its result.
        this.currentTab = resolveTab(tab);
        setParent(parent);
        setTitle(StringUtils.translate("dlc_manager.config.menu.title"));
        this.maxLabelWidth = 220;
    }

    /*=== GUI Initialization ===*/
    @Override
    public void initGui() {
        int x = 10;
        int y = 28;
        int h = 20;
        int pad = 4;
        int listY = y + h + 10;
        // The list starts 58 pixels down (28 + 20 + 10), just below the row of tab buttons.
        setListPosition(10, listY);
        
        // Limit label width to 1/5 of screen to prevent over-crowding
        this.maxLabelWidth = Math.min(150, this.f_96543_ / 5);
        // Calculate config width to ensure buttons are visible
        int browserWidth = getBrowserWidth();
        // Example: with a browser width of 500 and a label width of 150, this gives 500 - 150 - 80
        // = 270, which is clamped to 260. A width of 300 gives 70, which is raised to the 110
        // floor.
        int availableForConfig = browserWidth - this.maxLabelWidth - 80; // Reserve space for buttons
        int configWidth = Math.max(110, Math.min(260, availableForConfig));
        // Both the label width and the config width are set ahead of super.initGui, because
        // createListWidget passes them into the list widget.
        setConfigWidth(configWidth);
        
        // The tab and bottom buttons are added after the base layout, so they are rebuilt each
        // time initGui runs again, for example after a confirmed reset.
        super.initGui();

        // addTabButton returns the right edge of the button it placed, so each tab follows the
        // previous one with a 4-pixel gap.
        x = addTabButton(Tab.PATHS, x, y, h);
        x += pad;
        x = addTabButton(Tab.UI, x, y, h);
        x += pad;
        addTabButton(Tab.DOWNLOADS, x, y, h);

        // Check update, Save and Cancel buttons at the bottom
        int buttonW = 80;
        int buttonH = 20;
        int buttonY = this.f_96544_ - 28;
        int centerX = this.f_96543_ / 2;
        int spacing = 10;
        int totalW = buttonW * 3 + spacing * 2;
        // The three 80-pixel buttons and two 10-pixel gaps span 260 pixels. With a centre of 200,
        // startX is 70, so the buttons start at 70, 160 and 250.
        int startX = centerX - totalW / 2;

        int checkX = startX;
        int saveX = startX + buttonW + spacing;
        int cancelX = startX + buttonW * 2 + spacing * 2;

        this.checkUpdateButton = new ButtonGeneric(checkX, buttonY, buttonW, buttonH, StringUtils.translate("dlc_manager.config.check_update"));
        this.saveButton = new ButtonGeneric(saveX, buttonY, buttonW, buttonH, StringUtils.translate("dlc_manager.config.save"));
        this.cancelButton = new ButtonGeneric(cancelX, buttonY, buttonW, buttonH, StringUtils.translate("dlc_manager.config.cancel"));

        this.addButton(this.checkUpdateButton, new CheckUpdateButtonListener());
        this.addButton(this.saveButton, new SaveButtonListener());
        this.addButton(this.cancelButton, new CancelButtonListener());

        // Sets the Save button's starting state at once, so it does not show as enabled until the
        // next m_86600_ call.
        updateSaveButtonState();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Recomputes Save's enabled state on every call, so it follows edits made in the list and
        // resets done since the last call.
        updateSaveButtonState();
    }

    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        String title = StringUtils.translate("dlc_manager.config.menu.title");
        // Draws the fixed translated title at (10, 10) in white.
        this.drawString(guiGraphics, title, 10, 10, 0xFFFFFF);
    }

    protected int getBrowserHeight() {
        // Leave space for title and save button at bottom
        return this.f_96544_ - 90;
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int x, int y) {
        // Create custom widget that limits label width
        this.listWidget = new DlcConfigListWidget(x, y, this.getBrowserWidth(), this.getBrowserHeight(), 
                this.getConfigWidth(), 0f, this.useKeybindSearch(), this, this.maxLabelWidth);
        // The field keeps the list for hasEdits, openTab and saveAndClose, while the base class
        // receives the same object as its list widget.
        return (WidgetListConfigOptions) this.listWidget;
    }

    private void updateSaveButtonState() {
        // Before initGui has built the button there is nothing to update.
        if (this.saveButton == null) {
            return;
        }
        this.saveButton.setEnabled(hasEdits());
    }

    /** A missing list counts as unmodified. Edits carried over from another tab count as modified. */
    private boolean hasEdits() {
        return this.carriedEdits || this.listWidget != null && this.listWidget.wereConfigsModified();
    }

    private int addTabButton(Tab tab, int x, int y, int h) {
        String label = StringUtils.translate(tab.labelKey);
        // Width is the label's text width plus 10, but never less than 60; a label 80 pixels wide
        // gives a 90-pixel button.
        int w = Math.max(60, getStringWidth(label) + 10);
        ButtonGeneric button = new ButtonGeneric(x, y, w, h, label);
        // The tab already shown is disabled, so only the other two tabs can be clicked.
        button.setEnabled(tab != this.currentTab);
        this.addButton(button, new TabButtonListener(tab));
        return x + w;
    }

    private static Tab resolveTab(Tab tab) {
        return tab == null ? Tab.PATHS : tab;
    }

    private static List<ConfigOptionWrapper> buildOptions(Tab tab) {
        // Ensure synced data is up to date for current tab
        DlcPathConfigClient.syncFromConfig();
        // The switch covers every Tab constant, so each tab maps to exactly one option group from
        // DlcPathConfigClient.
        List<IConfigBase> configs = switch (tab) {
            case PATHS -> DlcPathConfigClient.getPathConfigs();
            case UI -> DlcPathConfigClient.getUiConfigs();
            case DOWNLOADS -> DlcPathConfigClient.getDownloadConfigs();
        };
        return new ArrayList<>(ConfigOptionWrapper.createFor(configs));
    }

    private class TabButtonListener implements IButtonActionListener {
        private final Tab target;

        private TabButtonListener(Tab target) {
            this.target = target;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Returns early for the current tab as well, beyond the disabled button.
            if (this.target == DlcConfigScreen.this.currentTab) {
                return;
            }
            DlcConfigScreen.this.openTab(this.target);
        }
    }

    private void openTab(Tab tab) {
        // Switching tabs builds a new screen with the same parent. That rebuild runs
        // syncFromConfig again inside buildOptions, so unsaved edits are passed through the
        // stored config, which is then read back from the file until Save.
        boolean modified = hasEdits();
        if (modified) {
            // Pending widget edits are applied first so that applyToConfig copies them into the
            // stored config before the new screen reads it back.
            this.listWidget.applyPendingModifications();
            DlcPathConfigClient.applyToConfig();
        }
        DlcConfigScreen screen = new DlcConfigScreen(this.getParent(), tab);
        // Reloading runs only when edits were written into the stored config; with no edits the
        // stored config already matches the file.
        if (modified) {
            DlcPathConfig.load();
        }
        // Marks the new screen as holding unsaved edits even though its own list has none pending
        // yet, so Save is enabled and Cancel asks for confirmation there too.
        screen.carriedEdits = modified;
        this.mc.m_91152_(screen);
    }

    private static boolean isTitleAnchorConfig(IConfigBase config) {
        // The check uses the option's name, so the anchor is recognised whichever tab's list
        // contains it.
        return config != null && "titleAnchor".equals(config.getName());
    }

    private static String normalizeAnchorValue(String value) {
        // Null or blank input counts as "auto".
        if (value == null || value.isBlank()) {
            return "auto";
        }
        // Trims, lowercases and turns spaces into underscores; "Top Left" becomes "top_left",
        // which the default branch returns unchanged.
        String normalized = value.trim().toLowerCase().replace(' ', '_');
        return switch (normalized) {
            // Joined and hyphenated spellings map to the stored names, so "TopLeft" becomes
            // "topleft" and then "top_left", and the centre-side variants become the short names
            // such as "left".
            case "topleft", "top-left" -> "top_left";
            case "topcenter", "top_center" -> "top";
            case "topright", "top-right" -> "top_right";
            case "centerleft", "center_left" -> "left";
            case "centerright", "center_right" -> "right";
            case "bottomleft", "bottom-left" -> "bottom_left";
            case "bottomcenter", "bottom_center" -> "bottom";
            case "bottomright", "bottom-right" -> "bottom_right";
            default -> normalized;
        };
    }

    private static int indexOfAnchorValue(String value) {
        String normalized = normalizeAnchorValue(value);
        for (int i = 0; i < TITLE_ANCHOR_VALUES.length; i++) {
            if (TITLE_ANCHOR_VALUES[i].equals(normalized)) {
                return i;
            }
        }
        // A value not in the list, such as "middle", gives index 0, so it is shown as the first
        // entry.
        return 0;
    }

    private static String nextAnchorValue(String value) {
        int index = indexOfAnchorValue(value);
        // The modulo wraps the last entry around. "bottom_right" at index 9 gives 10 % 10 = 0,
        // which is "auto", and an unknown value moves from 0 to "top_left".
        int nextIndex = (index + 1) % TITLE_ANCHOR_VALUES.length;
        return TITLE_ANCHOR_VALUES[nextIndex];
    }

    private static String anchorDisplay(String value) {
        String normalized = normalizeAnchorValue(value);
        String key = "dlc_manager.config.ui.titleAnchor." + normalized;
        String label = StringUtils.translate(key);
        // When translate gives back the key unchanged, the normalized value itself is shown, so
        // "top_left" still has a readable label without a translation entry.
        return label.equals(key) ? normalized : label;
    }

    private void saveAndClose() {
        // Apply pending modifications from the list widget before saving
        if (this.listWidget != null) {
            // The list's edits must reach the config values before applyToConfig copies them into
            // DlcPathConfig.
            this.listWidget.applyPendingModifications();
            // Clear the modified flag after applying changes
            this.listWidget.clearConfigsModifiedFlag();
        }
        
        // Save to config file
        DlcPathConfigClient.applyToConfig();
        // Writes the stored config, then returns to the parent screen; the list's modified flag
        // was cleared above.
        DlcPathConfig.save();
        this.mc.m_91152_(this.getParent());
    }

    private void cancelAndClose() {
        // A confirmation prompt appears only when the list reports modifications or edits were
        // carried over from another tab. Otherwise the screen closes straight away.
        if (hasEdits()) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Keeps the current screen so that the confirmation can return to it whichever answer
            // is given.
            Screen returnScreen = minecraft.f_91080_;
            Component title = Component.m_237115_("dlc_manager.config.cancel_title");
            Component message = Component.m_237115_("dlc_manager.config.cancel_prompt");
            Component yes = Component.m_237115_("dlc_manager.config.cancel_yes");
            Component no = Component.m_237115_("dlc_manager.config.cancel_no");
            minecraft.m_91152_(new ConfirmScreen(confirmed -> {
                // The config screen is shown again first, so declining leaves the user on it with
                // all edits in place.
                minecraft.m_91152_(returnScreen);
                if (!confirmed) {
                    return;
                }
                // Confirming reloads the file and resyncs the client values, dropping edits
                // carried over from other tabs, before leaving for the parent screen.
                DlcPathConfig.load();
                DlcPathConfigClient.syncFromConfig();
                minecraft.m_91152_(this.getParent());
            }, title, message, yes, no));
            return;
        }
        // Return to parent screen without changes
        this.mc.m_91152_(this.getParent());
    }

    private class SaveButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcConfigScreen.this.saveAndClose();
        }
    }

    private class CancelButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcConfigScreen.this.cancelAndClose();
        }
    }

    private class CheckUpdateButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // This screen is passed as the first argument, with null as the second.
            DlcConfigScreen.this.mc.m_91152_(new DlcSelfUpdateScreen(DlcConfigScreen.this, null));
        }
    }

    public enum Tab {
        PATHS("dlc_manager.config.tab.paths"),
        UI("dlc_manager.config.tab.ui"),
        /**
         * Each constant carries the translation key for its tab button label, which addTabButton
         * reads.
         */
        DOWNLOADS("dlc_manager.config.tab.download");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }
    
    /**
     * Custom list widget that limits label width
     */
    private static class DlcConfigListWidget extends WidgetListConfigOptions {
        /**
         * The upper limit on the computed label column width, taken from the screen's
         * maxLabelWidth.
         */
        private final int labelWidthCap;
        
        public DlcConfigListWidget(int x, int y, int width, int height, int configWidth, float zLevel,
                boolean useKeybindSearch, DlcConfigScreen parent, int labelWidthCap) {
            super(x, y, width, height, configWidth, zLevel, useKeybindSearch, parent);
            this.labelWidthCap = labelWidthCap;
        }
        
        @Override
        public int getMaxNameLengthWrapped(List<ConfigOptionWrapper> list) {
            // Takes the smaller of the wrapped name width and the cap, so long option names cannot
            // push the value widgets to the right.
            return Math.min(super.getMaxNameLengthWrapped(list), this.labelWidthCap);
        }
        
        @Override
        protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd, ConfigOptionWrapper wrapper) {
            // Every row is built as a DlcConfigOptionWidget, so the confirmed reset and the anchor
            // button apply on every tab.
            return new DlcConfigOptionWidget(x, y, this.browserEntryWidth, this.browserEntryHeight,
                    this.maxLabelWidth, this.configWidth, wrapper, listIndex, this.parent, this);
        }
    }
    
    /**
     * Custom config option widget that asks for confirmation before resetting
     * and shows the title anchor option as a cycling button
     */
    private static class DlcConfigOptionWidget extends WidgetConfigOption {
        public DlcConfigOptionWidget(int x, int y, int width, int height, int maxLabelWidth,
                int configWidth, ConfigOptionWrapper wrapper, int listIndex,
                GuiConfigsBase parent, WidgetListConfigOptionsBase<?, ?> list) {
            super(x, y, width, height, maxLabelWidth, configWidth, wrapper, listIndex, parent, list);
        }
        
        protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
            ButtonGeneric resetButton = this.createResetButton(x, y, config);

            // The reset button is handed to both the change listener and the reset listener.
            ConfigOptionChangeListenerButton changeListener = new ConfigOptionChangeListenerButton(config, resetButton, null);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
                    config, new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton), resetButton, null);

            this.addButton(configButton, changeListener);
            // The reset runs only after the confirmation screen is accepted.
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
            // The anchor option gets a button instead of a text field, and clicking it steps
            // through TITLE_ANCHOR_VALUES.
            if (DlcConfigScreen.isTitleAnchorConfig(config)) {
                ButtonGeneric anchorButton = new ButtonGeneric(
                        x,
                        y,
                        width,
                        height,
                        DlcConfigScreen.anchorDisplay(config.getStringValue())
                );
                ButtonGeneric resetButton = createResetButton(resetButtonX, y, config);
                this.addButton(anchorButton, new AnchorCycleListener(config, anchorButton, resetButton));
                // ConfirmResetListenerGeneric is used here because the anchor reset is a plain
                // listener, not a ConfigOptionListenerResetConfig, and it also refreshes the
                // button label.
                this.addButton(resetButton, new ConfirmResetListenerGeneric(new AnchorResetListener(config, anchorButton, resetButton)));
                return;
            }

            // The text field sits 1 pixel lower and is 4 pixels narrower and 3 pixels shorter than
            // the slot, so it fits inside the row.
            GuiTextFieldGeneric textField = this.createTextField(x, y + 1, width - 4, height - 3);
            textField.m_94199_(this.maxTextfieldTextLength);
            textField.m_94144_(config.getStringValue());

            // The reset button is created after the text field and handed to the change listener
            // as well.
            ButtonGeneric resetButton = createResetButton(resetButtonX, y, config);

            ConfigOptionChangeListenerTextField changeListener = new ConfigOptionChangeListenerTextField(config, textField, resetButton);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
                    config, new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField), resetButton, null);

            this.addTextField(textField, changeListener);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
            ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
            ISliderCallback listenerSlider;
            if (config instanceof IConfigDouble) {
                listenerSlider = new SliderCallbackDouble((IConfigDouble) config, resetButton);
            } else if (config instanceof IConfigInteger) {
                listenerSlider = new SliderCallbackInteger((IConfigInteger) config, resetButton);
            } else {
                // A slider config that is neither double nor integer adds no slider and no reset
                // button to the row.
                return;
            }

            WidgetSlider slider = new WidgetSlider(x, y, width, height, listenerSlider);
            // No resetter is passed for the slider, and after a confirmed reset
            // ConfirmResetListener calls initGui on the config screen again.
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config, null, resetButton, null);

            this.addWidget(slider);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }
    }

    private static class ConfirmResetListener implements IButtonActionListener {
        private final ConfigOptionListenerResetConfig delegate;

        private ConfirmResetListener(ConfigOptionListenerResetConfig delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            Minecraft minecraft = Minecraft.m_91087_();
            // Keeps the screen that was open before the prompt so that it can be shown again
            // afterwards.
            Screen returnScreen = minecraft.f_91080_;
            Component title = Component.m_237115_("dlc_manager.config.reset_title");
            Component message = Component.m_237115_("dlc_manager.config.reset_prompt");
            Component yes = Component.m_237115_("dlc_manager.config.reset_yes");
            Component no = Component.m_237115_("dlc_manager.config.reset_no");
            minecraft.m_91152_(new ConfirmScreen(confirmed -> {
                // The previous screen comes back first whatever the answer, so declining only
                // closes the prompt.
                minecraft.m_91152_(returnScreen);
                if (!confirmed) {
                    return;
                }
                this.delegate.actionPerformedWithButton(button, mouseButton);
                // The reset runs with the previous screen showing again, and when that screen is a
                // DlcConfigScreen, initGui rebuilds it so its rows show the reset values.
                if (returnScreen instanceof DlcConfigScreen) {
                    ((DlcConfigScreen) returnScreen).initGui();
                }
            }, title, message, yes, no));
        }
    }

    private static class ConfirmResetListenerGeneric implements IButtonActionListener {
        /**
         * Holds any button listener, unlike ConfirmResetListener, which needs a
         * ConfigOptionListenerResetConfig.
         */
        private final IButtonActionListener delegate;

        private ConfirmResetListenerGeneric(IButtonActionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            Minecraft minecraft = Minecraft.m_91087_();
            Screen returnScreen = minecraft.f_91080_;
            Component title = Component.m_237115_("dlc_manager.config.reset_title");
            Component message = Component.m_237115_("dlc_manager.config.reset_prompt");
            Component yes = Component.m_237115_("dlc_manager.config.reset_yes");
            Component no = Component.m_237115_("dlc_manager.config.reset_no");
            minecraft.m_91152_(new ConfirmScreen(confirmed -> {
                minecraft.m_91152_(returnScreen);
                if (!confirmed) {
                    return;
                }
                // Same flow as ConfirmResetListener: show the previous screen again, run the
                // delegate only if confirmed, then rebuild a DlcConfigScreen.
                this.delegate.actionPerformedWithButton(button, mouseButton);
                if (returnScreen instanceof DlcConfigScreen) {
                    ((DlcConfigScreen) returnScreen).initGui();
                }
            }, title, message, yes, no));
        }
    }

    private static class AnchorCycleListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric anchorButton;
        private final ButtonGeneric resetButton;

        private AnchorCycleListener(IConfigValue config, ButtonGeneric anchorButton, ButtonGeneric resetButton) {
            this.config = config;
            this.anchorButton = anchorButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            String nextValue = DlcConfigScreen.nextAnchorValue(this.config.getStringValue());
            // Stores the next value straight into the config, so hasEdits sees it only if the list
            // reports the change.
            this.config.setValueFromString(nextValue);
            // The button label is refreshed from the new value. For example, "top_right" at index
            // 3 moves to "left" and shows its translation.
            this.anchorButton.setDisplayString(DlcConfigScreen.anchorDisplay(nextValue));
            // Reset stays clickable only while the value differs from the config's default.
            this.resetButton.setEnabled(this.config.isModified());
        }
    }

    private static class AnchorResetListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric anchorButton;
        private final ButtonGeneric resetButton;

        private AnchorResetListener(IConfigValue config, ButtonGeneric anchorButton, ButtonGeneric resetButton) {
            this.config = config;
            this.anchorButton = anchorButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Resets first, so the label and the reset button state are taken from the restored
            // default value.
            this.config.resetToDefault();
            this.anchorButton.setDisplayString(DlcConfigScreen.anchorDisplay(this.config.getStringValue()));
            this.resetButton.setEnabled(this.config.isModified());
        }
    }
}
