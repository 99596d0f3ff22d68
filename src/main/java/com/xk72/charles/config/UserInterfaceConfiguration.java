/*
 * Keeps the window settings as fields, each with a getter and a setter that stores the new value
 * and then reports the old and new value under the field's name through firePropertyChange, so
 * listeners can react. Views keep their own values in the properties map under their own keys,
 * through typed getters that fall back to a caller's default when the key is missing or holds
 * another type. Every store into that map also fires a change named by the key. init must run
 * before the warning and property methods, because they use the two collections without a null
 * check.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * How the windows look and behave: font, viewers, prompts, layouts, the warnings already shown,
 * and free-form properties that views store under their own keys.
 */
@XStreamAlias("userInterfaceConfiguration")
public class UserInterfaceConfiguration extends AbstractConfiguration {
    private String displayFont;
    /**
     * Boxed so it can hold null, which the primitive fields below cannot; it starts as null until
     * a size is set.
     */
    private Integer displayFontSize;
    /**
     * The fields given true here start switched on; the other booleans start false and the ints
     * start at 0, the Java defaults.
     */
    private boolean showLineNumbers = true;
    private boolean lineWrap = true;
    private boolean combineHeadersAndBody;
    private boolean combineRequestAndResponse;
    private boolean promptToSaveSessions = true;
    private boolean promptToClearSession = true;
    private boolean minimiseToTray;
    private boolean highlightTreeChanges = true;
    private boolean autoScroll;
    private boolean sequenceFocused;
    private boolean showTrayIcon;
    private boolean showMemoryUsage;
    private boolean enableHotkeys;
    private boolean alwaysOnTop;
    /**
     * These ints are stored exactly as given; no range is checked anywhere in this class.
     */
    private int sessionNavSequenceLayout;
    private int sessionNavStructureLayout;
    private int unitsSpeed;
    private int unitsTime;
    /**
     * Keys of warnings already shown. changeWarned adds and removes them, and alreadyWarned tests
     * them; a key can only be in the set once, so marking it twice has no extra effect.
     */
    private Set<String> warningsSeen = new HashSet<String>();
    /**
     * One value per key, whatever its type: setIntProperty("k", 3) replaces an earlier
     * setBooleanProperty("k", true), and getBooleanProperty("k", false) then returns the default
     * false.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();

    @Override
    public void init() {
        // The superclass is set up first, then the collections this class adds.
        super.init();
        // A null here would make alreadyWarned and changeWarned throw, so an empty set is put
        // back.
        if (warningsSeen == null) {
            warningsSeen = new HashSet<String>();
        }
        // Same reason for the map: every typed getter and setter reads or writes it directly.
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
    }

    public String getDisplayFont() {
        return displayFont;
    }

    public void setDisplayFont(String displayFont) {
        // Each setter reads the old value before overwriting it, so the event carries both;
        // reversing the two steps would report the new value as the old one.
        String old = this.displayFont;
        this.displayFont = displayFont;
        firePropertyChange("displayFont", old, displayFont);
    }

    public Integer getDisplayFontSize() {
        return displayFontSize;
    }

    public void setDisplayFontSize(Integer displayFontSize) {
        // Null is accepted and stored; the event then has null as its new value.
        Integer old = this.displayFontSize;
        this.displayFontSize = displayFontSize;
        firePropertyChange("displayFontSize", old, displayFontSize);
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public void setShowLineNumbers(boolean showLineNumbers) {
        boolean old = this.showLineNumbers;
        this.showLineNumbers = showLineNumbers;
        firePropertyChange("showLineNumbers", old, showLineNumbers);
    }

    public boolean isLineWrap() {
        return lineWrap;
    }

    public void setLineWrap(boolean lineWrap) {
        boolean old = this.lineWrap;
        this.lineWrap = lineWrap;
        firePropertyChange("lineWrap", old, lineWrap);
    }

    public boolean isCombineHeadersAndBody() {
        return combineHeadersAndBody;
    }

    public void setCombineHeadersAndBody(boolean combineHeadersAndBody) {
        boolean old = this.combineHeadersAndBody;
        this.combineHeadersAndBody = combineHeadersAndBody;
        firePropertyChange("combineHeadersAndBody", old, combineHeadersAndBody);
    }

    public boolean isCombineRequestAndResponse() {
        return combineRequestAndResponse;
    }

    public void setCombineRequestAndResponse(boolean combineRequestAndResponse) {
        boolean old = this.combineRequestAndResponse;
        this.combineRequestAndResponse = combineRequestAndResponse;
        firePropertyChange("combineRequestAndResponse", old, combineRequestAndResponse);
    }

    public boolean isPromptToSaveSessions() {
        return promptToSaveSessions;
    }

    public void setPromptToSaveSessions(boolean promptToSaveSessions) {
        boolean old = this.promptToSaveSessions;
        this.promptToSaveSessions = promptToSaveSessions;
        firePropertyChange("promptToSaveSessions", old, promptToSaveSessions);
    }

    public boolean isPromptToClearSession() {
        return promptToClearSession;
    }

    public void setPromptToClearSession(boolean promptToClearSession) {
        boolean old = this.promptToClearSession;
        this.promptToClearSession = promptToClearSession;
        firePropertyChange("promptToClearSession", old, promptToClearSession);
    }

    public boolean isMinimiseToTray() {
        return minimiseToTray;
    }

    public void setMinimiseToTray(boolean minimiseToTray) {
        boolean old = this.minimiseToTray;
        this.minimiseToTray = minimiseToTray;
        firePropertyChange("minimiseToTray", old, minimiseToTray);
    }

    public boolean isHighlightTreeChanges() {
        return highlightTreeChanges;
    }

    public void setHighlightTreeChanges(boolean highlightTreeChanges) {
        boolean old = this.highlightTreeChanges;
        this.highlightTreeChanges = highlightTreeChanges;
        firePropertyChange("highlightTreeChanges", old, highlightTreeChanges);
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public void setAutoScroll(boolean autoScroll) {
        boolean old = this.autoScroll;
        this.autoScroll = autoScroll;
        firePropertyChange("autoScroll", old, autoScroll);
    }

    public boolean isSequenceFocused() {
        return sequenceFocused;
    }

    public void setSequenceFocused(boolean sequenceFocused) {
        boolean old = this.sequenceFocused;
        this.sequenceFocused = sequenceFocused;
        firePropertyChange("sequenceFocused", old, sequenceFocused);
    }

    public boolean isShowTrayIcon() {
        return showTrayIcon;
    }

    public void setShowTrayIcon(boolean showTrayIcon) {
        boolean old = this.showTrayIcon;
        this.showTrayIcon = showTrayIcon;
        firePropertyChange("showTrayIcon", old, showTrayIcon);
    }

    public boolean isShowMemoryUsage() {
        return showMemoryUsage;
    }

    public void setShowMemoryUsage(boolean showMemoryUsage) {
        boolean old = this.showMemoryUsage;
        this.showMemoryUsage = showMemoryUsage;
        firePropertyChange("showMemoryUsage", old, showMemoryUsage);
    }

    public boolean isEnableHotkeys() {
        return enableHotkeys;
    }

    public void setEnableHotkeys(boolean enableHotkeys) {
        boolean old = this.enableHotkeys;
        this.enableHotkeys = enableHotkeys;
        firePropertyChange("enableHotkeys", old, enableHotkeys);
    }

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(boolean alwaysOnTop) {
        boolean old = this.alwaysOnTop;
        this.alwaysOnTop = alwaysOnTop;
        firePropertyChange("alwaysOnTop", old, alwaysOnTop);
    }

    public int getSessionNavSequenceLayout() {
        return sessionNavSequenceLayout;
    }

    public void setSessionNavSequenceLayout(int sessionNavSequenceLayout) {
        int old = this.sessionNavSequenceLayout;
        this.sessionNavSequenceLayout = sessionNavSequenceLayout;
        firePropertyChange("sessionNavSequenceLayout", old, sessionNavSequenceLayout);
    }

    public int getSessionNavStructureLayout() {
        return sessionNavStructureLayout;
    }

    public void setSessionNavStructureLayout(int sessionNavStructureLayout) {
        int old = this.sessionNavStructureLayout;
        this.sessionNavStructureLayout = sessionNavStructureLayout;
        firePropertyChange("sessionNavStructureLayout", old, sessionNavStructureLayout);
    }

    public int getUnitsSpeed() {
        return unitsSpeed;
    }

    public void setUnitsSpeed(int unitsSpeed) {
        int old = this.unitsSpeed;
        this.unitsSpeed = unitsSpeed;
        firePropertyChange("unitsSpeed", old, unitsSpeed);
    }

    public int getUnitsTime() {
        return unitsTime;
    }

    public void setUnitsTime(int unitsTime) {
        int old = this.unitsTime;
        this.unitsTime = unitsTime;
        firePropertyChange("unitsTime", old, unitsTime);
    }

    /**
     * Returns the live set itself; adding to it or removing from it here changes the settings but
     * fires no event.
     */
    public Set<String> getWarningsSeen() {
        return warningsSeen;
    }

    public boolean alreadyWarned(String key) {
        return warningsSeen.contains(key);
    }

    /**
     * Unlike the setters above, this fires no property change. Removing a key that is not present
     * does nothing.
     */
    public void changeWarned(String key, boolean warned) {
        if (warned) {
            warningsSeen.add(key);
        } else {
            warningsSeen.remove(key);
        }
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        Object value = properties.get(key);
        // instanceof is false for null and for other types, so a missing key, a stored null or a
        // stored Integer all give defaultValue.
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

    public void setBooleanProperty(String key, boolean value) {
        setPropertyValue(key, Boolean.valueOf(value));
    }

    public int getIntProperty(String key, int defaultValue) {
        Object value = properties.get(key);
        // Only an Integer counts: a Boolean stored under the same key gives defaultValue.
        return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
    }

    public void setIntProperty(String key, int value) {
        setPropertyValue(key, Integer.valueOf(value));
    }

    public String getStringProperty(String key, String defaultValue) {
        Object value = properties.get(key);
        // setStringProperty(key, null) stores null, and a later read then returns defaultValue,
        // since null is no String.
        return value instanceof String ? (String) value : defaultValue;
    }

    public void setStringProperty(String key, String value) {
        setPropertyValue(key, value);
    }

    /**
     * Null when nothing of that type is stored under the key.
     */
    public <T extends UserInterfaceProperty> T getProperty(String key, Class<T> type) {
        Object value = properties.get(key);
        // isInstance is false for null, so both a missing key and a value of another class give
        // null.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void setProperty(String key, UserInterfaceProperty value) {
        setPropertyValue(key, value);
    }

    private void setPropertyValue(String key, Object value) {
        // put returns the previous value, or null for a new key, so the first store of a key
        // reports null as its old value. The event is named by the key itself, so it shares names
        // with the fields: a key "lineWrap" would reach listeners of the lineWrap setting too.
        Object old = properties.put(key, value);
        firePropertyChange(key, old, value);
    }

    /**
     * A value that a view keeps in the free-form properties, saved with the settings.
     */
    public interface UserInterfaceProperty {
    }
}
