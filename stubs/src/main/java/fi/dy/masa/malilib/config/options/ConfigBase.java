// Stands in for malilib's common part of its config options: the name, comment and GUI name.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigValue;

abstract class ConfigBase implements IConfigValue {
    private final String name;
    private final String comment;
    private final String prettyName;

    ConfigBase(String name, String comment, String prettyName) {
        this.name = name;
        this.comment = comment;
        this.prettyName = prettyName;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getComment() {
        return this.comment;
    }

    @Override
    public String getConfigGuiDisplayName() {
        return this.prettyName;
    }

    @Override
    public boolean isModified() {
        return this.isModified(this.getStringValue());
    }
}
