/*
 * Shows and runs a pack update: opened without a result, it starts a background check of releases
 * against the version stored under the DLC root, then offers download, skip, open-modpack-page and
 * back buttons in a bottom row. The check and the download each run on a daemon thread and hand
 * their results back through Minecraft.execute, so result, downloading and downloadResult are
 * written in callbacks run there rather than on the worker threads. The download thread publishes
 * progress through a volatile field and polls the volatile canceled flag that closing the screen
 * sets. updateButtons runs on every tick and after each state change to keep the buttons' active
 * states in step.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService.CheckResult;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService.DownloadResult;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService.Side;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Pack update screen: checks the configured repository's releases for the DLC's current version,
 * shows the steps and changelog, and downloads and imports them or skips this update.
 */
public class DlcSelfUpdateScreen extends Screen {
    /**
     * The screen returned to when this one closes.
     */
    private final Screen parent;
    /**
     * Null until a check finishes, unless the caller passed a result it already had.
     */
    private CheckResult result;
    /**
     * Keeps a second call of this layout method from starting another check while result is still
     * null.
     */
    private boolean checkStarted;
    private boolean downloading;
    private DownloadResult downloadResult;
    // Written by the download thread, read when drawing.
    private volatile Progress progress;
    /**
     * Set on close and read by the download's cancel supplier on the worker thread.
     */
    private volatile boolean canceled;
    private Button downloadButton;
    private Button skipButton;
    private Button modpackButton;

    /**
     * Replaced as a whole, so drawing never mixes fields from two updates; overall is a fraction,
     * so 0.375 is drawn as 38%.
     */
    private record Progress(int stepIndex, int stepCount, String fileName, float overall) {
    }

    public DlcSelfUpdateScreen(Screen parent, CheckResult result) {
        super(Component.m_237115_("dlc_manager.update.title"));
        this.parent = parent;
        this.result = result;
    }

    @Override
    protected void m_7856_() {
        // The check runs at most once per screen instance.
        if (this.result == null && !this.checkStarted) {
            this.checkStarted = true;
            startCheck();
        }
        int gap = 6;
        // Example: a 480-wide screen gives min(110, (480 - 20 - 18) / 4) = 110, a 458-pixel row
        // and x = (480 - 458) / 2 = 11.
        int buttonWidth = Math.min(110, (this.f_96543_ - 20 - gap * 3) / 4);
        int buttonY = this.f_96544_ - 30;
        int x = (this.f_96543_ - (buttonWidth * 4 + gap * 3)) / 2;
        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.download"), btn -> startDownload())
                .m_252987_(x, buttonY, buttonWidth, 20).m_253136_();
        this.skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.skip"), btn -> skipUpdate())
                .m_252987_(x + (buttonWidth + gap), buttonY, buttonWidth, 20).m_253136_();
        this.modpackButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.open_modpack"), btn -> openModpackPage())
                .m_252987_(x + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20).m_253136_();
        m_142416_(this.downloadButton);
        m_142416_(this.skipButton);
        m_142416_(this.modpackButton);
        m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.update.back"), btn -> m_7379_())
                .m_252987_(x + (buttonWidth + gap) * 3, buttonY, buttonWidth, 20).m_253136_());
        // Sets the active states at once, so no button looks enabled before the first tick.
        updateButtons();
    }

    private void startCheck() {
        // Config values are read before the thread starts; the version file is read on the worker.
        String modpackUrl = DlcPathConfig.getModpackUrl();
        String repoUrl = DlcPathConfig.getUpdateGithubRepoUrl();
        Thread thread = new Thread(() -> {
            DlcUpdateVersion version = DlcUpdateVersion.load(DlcPathConfig.getDlcRoot());
            CheckResult checked = DlcPackReleaseUpdateService.checkForUpdates(modpackUrl, repoUrl,
                    version.getBase(), version.getDlc(), Side.CLIENT);
            // The result is stored through execute, on the thread that draws and ticks the screen.
            Minecraft.m_91087_().execute(() -> {
                this.result = checked;
                updateButtons();
            });
        }, "dlc_manager-update-check");
        // As a daemon thread, a pending check does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void startDownload() {
        // A press does nothing without a result, with nothing downloadable, while a download runs,
        // or after one succeeded, since active states only change on the next refresh.
        if (this.result == null || !this.result.canDownload() || this.downloading || isDone()) {
            return;
        }
        // The worker uses the result shown at the moment of the press, even if result changes
        // later.
        CheckResult toDownload = this.result;
        this.downloading = true;
        this.downloadResult = null;
        // Clearing canceled and progress lets a retry after a failure start from a clean state.
        this.canceled = false;
        this.progress = null;
        updateButtons();
        Thread thread = new Thread(() -> {
            // Of the six progress values only the step index, step count, file name and overall
            // fraction are kept; done and total are dropped.
            DownloadResult downloaded = DlcPackReleaseUpdateService.downloadClientPackages(toDownload,
                    (stepIndex, stepCount, fileName, done, total, overall) ->
                            this.progress = new Progress(stepIndex, stepCount, fileName, overall),
                    () -> this.canceled);
            Minecraft.m_91087_().execute(() -> {
                this.downloading = false;
                this.downloadResult = downloaded;
                updateButtons();
            });
        }, "dlc_manager-update-download");
        thread.setDaemon(true);
        thread.start();
    }

    private void skipUpdate() {
        // Skipping is offered only while an update is shown; after recording it for the client
        // side, the screen leaves through the same close path as back.
        if (this.result == null || !this.result.hasUpdate()) {
            return;
        }
        DlcPackReleaseUpdateService.skipPromptForUpdate(this.result, Side.CLIENT);
        m_7379_();
    }

    private void openModpackPage() {
        if (canOpenModpack()) {
            // The link is opened by handling a style that carries an OPEN_URL click event.
            m_5561_(Style.f_131099_.m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, this.result.modpackUrl)));
        }
    }

    private boolean isDone() {
        return this.downloadResult != null && this.downloadResult.success;
    }

    private boolean canOpenModpack() {
        // The modpack page is the way out only when there is an update this screen cannot download
        // and a URL is set.
        return this.result != null && this.result.hasUpdate() && !this.result.canDownload()
                && this.result.modpackUrl != null && !this.result.modpackUrl.isBlank();
    }

    private void updateButtons() {
        // Buttons exist only after the layout method runs; the check callback may arrive before
        // that.
        if (this.downloadButton == null) {
            return;
        }
        // A successful download counts as no pending update, so download and skip turn off once it
        // is done.
        boolean hasUpdate = this.result != null && this.result.hasUpdate() && !isDone();
        this.downloadButton.f_93623_ = hasUpdate && this.result.canDownload() && !this.downloading;
        this.skipButton.f_93623_ = hasUpdate && !this.downloading;
        this.modpackButton.f_93623_ = canOpenModpack();
    }

    @Override
    public void m_86600_() {
        // Runs each tick, so active states follow the worker callbacks.
        updateButtons();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.title"), centerX, 12, 0xFFFFFF);
        int y = 30;
        // The status line is chosen in this order: still checking, no repository set, check error,
        // up to date, update available.
        if (this.result == null) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.checking"), centerX, y, 0xE6E6E6);
        } else if (this.result.repoUrl == null || this.result.repoUrl.isBlank()) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.no_repo"), centerX, y, 0xE6E6E6);
        } else if (this.result.error != null) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.check_failed")
                    .m_7220_(Component.m_237113_(" " + this.result.error)), centerX, y, 0xFF5555);
        } else if (!this.result.hasUpdate()) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.up_to_date")
                    .m_7220_(Component.m_237113_(" " + this.result.currentBase + "+" + this.result.currentDlc)), centerX, y, 0x55FF55);
        } else {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.available")
                    .m_7220_(Component.m_237113_(" " + this.result.currentBase + "+" + this.result.currentDlc
                            + " -> " + this.result.targetBase + "+" + this.result.targetDlc + "  "))
                    .m_7220_(Component.m_237115_("dlc_manager.update.steps"))
                    .m_7220_(Component.m_237113_(" " + this.result.steps.size())), centerX, y, 0xFFFF55);
            y += 12;
            Component activity = activityLine();
            if (activity != null) {
                guiGraphics.m_280653_(this.f_96547_, activity, centerX, y, 0xE6E6E6);
            }
            drawChangelog(guiGraphics, y + 16);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private Component activityLine() {
        Progress current = this.progress;
        if (this.downloading) {
            if (current == null) {
                // Until the first progress callback arrives, the line shows step 1 with the first
                // step's asset name at 0%.
                current = new Progress(0, this.result.steps.size(), this.result.steps.get(0).assetName, 0.0F);
            }
            return Component.m_237115_("dlc_manager.update.downloading").m_7220_(Component.m_237113_(" "
                    + (current.stepIndex() + 1) + "/" + current.stepCount() + ": " + current.fileName()
                    + " (" + Math.round(current.overall() * 100.0F) + "%)"));
        }
        if (this.downloadResult != null) {
            if (this.downloadResult.success) {
                return Component.m_237115_("dlc_manager.update.done")
                        .m_7220_(Component.m_237113_(" " + this.result.targetBase + "+" + this.result.targetDlc));
            }
            return Component.m_237115_("dlc_manager.update.failed").m_7220_(Component.m_237113_(" " + this.downloadResult.message));
        }
        if (!this.result.canDownload()) {
            // An update exists but nothing can be downloaded here, which is when the modpack
            // button becomes active.
            return Component.m_237115_("dlc_manager.update.no_asset");
        }
        return null;
    }

    private void drawChangelog(GuiGraphics guiGraphics, int top) {
        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        String changelog = this.result.resolveCombinedChangelog(lang);
        if (changelog.isBlank()) {
            return;
        }
        int left = 20;
        // Changelog lines stop 38 pixels above the lower edge, 8 pixels above the button row at
        // height minus 30.
        int bottom = this.f_96544_ - 38;
        // Wrapped to the screen width minus 20-pixel margins on each side, but never narrower than
        // 60 pixels.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(changelog), Math.max(60, this.f_96543_ - left * 2));
        int lineHeight = this.f_96547_.f_92710_ + 2;
        for (FormattedCharSequence line : lines) {
            // Lines that would reach the button row are left out.
            if (top + this.f_96547_.f_92710_ > bottom) {
                break;
            }
            guiGraphics.m_280649_(this.f_96547_, line, left, top, 0xE6E6E6, false);
            top += lineHeight;
        }
    }

    /**
     * Back and closing cancel a running download and return to the parent.
     */
    @Override
    public void m_7379_() {
        // Setting canceled before leaving lets a running download stop at its next cancel check;
        // its result callback still updates this closed screen instance.
        this.canceled = true;
        Minecraft.m_91087_().m_91152_(this.parent);
    }
}
