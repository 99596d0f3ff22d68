/*
 * Keeps the throttle configuration: the setting in force, a flag choosing all hosts or the host
 * list, the host list wrapper and the user's presets, alongside a fixed array of built-in presets.
 * The setting in force starts as a copy of the first built-in preset, and init restores that copy,
 * an empty host list and an empty preset list wherever they are null. Only configure,
 * setSelectedHosts and setCustomPresets fire property changes; edits inside a setting, host or
 * preset are silent. ThrottleSetting carries the figures, ThrottlePreset adds a name, and
 * PermanentThrottlePreset builds the built-in ones.
 */
package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.net.Location;
import com.xk72.net.ProxyHost;

import java.util.ArrayList;
import java.util.List;

/**
 * How the proxy slows connections down: one setting for all hosts or for the selected hosts
 * only, and the user's own presets next to the built-in ones.
 */
@XStreamAlias("throttlingConfiguration")
public class ThrottlingConfiguration extends AbstractConfiguration {

    /**
     * The built-in presets, which the user can neither change nor remove. Bandwidth is in kbps,
     * latency in milliseconds, MTU in bytes, the rest in percent.
     */
    public static final PermanentThrottlePreset[] PRESETS = new PermanentThrottlePreset[] {
            new PermanentThrottlePreset("56 kbps Modem", 56, 48, 100, 150, 576),
            new PermanentThrottlePreset("256 kbps ISDN/DSL", 256, 64, 100, 40, 1500),
            new PermanentThrottlePreset("512 kbps ISDN/DSL", 512, 128, 100, 40, 1500),
            new PermanentThrottlePreset("2 Mbps ADSL", 2048, 256, 100, 20, 1500),
            new PermanentThrottlePreset("8 Mbps ADSL2", 8192, 1024, 100, 20, 1500),
            new PermanentThrottlePreset("16 Mbps ADSL2+", 16384, 1024, 100, 20, 1500),
            new PermanentThrottlePreset("32 Mbps VDSL", 32768, 4096, 100, 10, 1500),
            new PermanentThrottlePreset("3G", 1024, 384, 100, 100, 1500),
            new PermanentThrottlePreset("4G", 20480, 10240, 100, 50, 1500),
            new PermanentThrottlePreset("100 Mbps Fibre", 102400, 51200, 100, 5, 1500),
    };

    /**
     * Copies the figures of the first preset into a plain ThrottleSetting, so the name is dropped
     * and editing this setting never alters PRESETS[0].
     */
    private ThrottleSetting globalThrottleSetting = new ThrottleSetting(PRESETS[0]);
    private boolean selectedHosts;
    private ThrottleHosts hosts = new ThrottleHosts();
    private List<ThrottlePreset> customPresets = new ArrayList<ThrottlePreset>();

    @Override
    public void init() {
        super.init();
        if (globalThrottleSetting == null) {
            globalThrottleSetting = new ThrottleSetting(PRESETS[0]);
        }
        // The wrapper is made before its list is checked; a fresh wrapper already has a list, so
        // the second check only matters for a wrapper whose list is null.
        if (hosts == null) {
            hosts = new ThrottleHosts();
        }
        if (hosts.getList() == null) {
            hosts.setList(new ArrayList<ThrottleHost>());
        }
        if (customPresets == null) {
            customPresets = new ArrayList<ThrottlePreset>();
        }
    }

    /**
     * Makes the given setting the one used for throttled connections.
     */
    public void configure(ThrottleSetting setting) {
        // The setting object is kept by reference, not copied, so later edits by the caller change
        // the live setting without another event.
        ThrottleSetting old = this.globalThrottleSetting;
        this.globalThrottleSetting = setting;
        firePropertyChange("globalThrottleSetting", old, setting);
    }

    public ThrottleSetting getGlobalThrottleSetting() {
        return globalThrottleSetting;
    }

    public boolean isSelectedHosts() {
        return selectedHosts;
    }

    public void setSelectedHosts(boolean selectedHosts) {
        boolean old = this.selectedHosts;
        this.selectedHosts = selectedHosts;
        firePropertyChange("selectedHosts", old, selectedHosts);
    }

    /**
     * No setter exists for the wrapper; the list inside it is swapped with ThrottleHosts.setList,
     * which fires no event.
     */
    public ThrottleHosts getHosts() {
        return hosts;
    }

    public List<ThrottlePreset> getCustomPresets() {
        return customPresets;
    }

    public void setCustomPresets(List<ThrottlePreset> customPresets) {
        List<ThrottlePreset> old = this.customPresets;
        this.customPresets = customPresets;
        firePropertyChange("customPresets", old, customPresets);
    }

    /**
     * The hosts throttled when only selected hosts are throttled.
     */
    @XStreamAlias("throttleHosts")
    public static class ThrottleHosts {
        private List<ThrottleHost> list = new ArrayList<ThrottleHost>();

        public List<ThrottleHost> getList() {
            return list;
        }

        /**
         * Stores the list itself and fires nothing; a null list stays null until the outer init
         * runs.
         */
        public void setList(List<ThrottleHost> list) {
            this.list = list;
        }
    }

    /**
     * Implements ProxyHost so it can stand wherever a ProxyHost is taken; the list holding these
     * is ThrottleHosts, not a LocationPatternConfiguration.
     */
    @XStreamAlias("throttleHost")
    public static class ThrottleHost implements ProxyHost, Cloneable {
        /**
         * Null when built with the no-argument constructor; a new host is enabled unless told
         * otherwise.
         */
        private Location location;
        private boolean enabled = true;

        public ThrottleHost() {
        }

        public ThrottleHost(Location location, boolean enabled) {
            this.location = location;
            this.enabled = enabled;
        }

        public Location getLocation() {
            return location;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public ThrottleHost clone() {
            try {
                // The copy is shallow and shares the same Location object. Since this class
                // implements Cloneable the exception cannot arise here, and it is rethrown
                // unchecked only to keep it out of the method signature.
                return (ThrottleHost) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The throttling figures: bandwidth in kbps, latency in milliseconds, MTU in bytes, the rest
     * in percent.
     */
    @XStreamAlias("throttleSetting")
    public static class ThrottleSetting {
        /**
         * Bandwidth figures are doubles and the rest ints; a new setting has every figure 0.
         */
        private double bandwidthDown;
        private double bandwidthUp;
        private int utilisationDown;
        private int utilisationUp;
        private int latency;
        private int reliability;
        private int mtu;
        private int stability;
        private int lowQuality;
        private int highQuality;

        public ThrottleSetting() {
        }

        /**
         * Copies all ten figures; a null argument throws NullPointerException. Adding a figure
         * means adding it here and in contentEquals.
         */
        public ThrottleSetting(ThrottleSetting other) {
            this.bandwidthDown = other.bandwidthDown;
            this.bandwidthUp = other.bandwidthUp;
            this.utilisationDown = other.utilisationDown;
            this.utilisationUp = other.utilisationUp;
            this.latency = other.latency;
            this.reliability = other.reliability;
            this.mtu = other.mtu;
            this.stability = other.stability;
            this.lowQuality = other.lowQuality;
            this.highQuality = other.highQuality;
        }

        public double getBandwidthDown() {
            return bandwidthDown;
        }

        public void setBandwidthDown(double bandwidthDown) {
            this.bandwidthDown = bandwidthDown;
        }

        public double getBandwidthUp() {
            return bandwidthUp;
        }

        public void setBandwidthUp(double bandwidthUp) {
            this.bandwidthUp = bandwidthUp;
        }

        public int getUtilisationDown() {
            return utilisationDown;
        }

        public void setUtilisationDown(int utilisationDown) {
            this.utilisationDown = utilisationDown;
        }

        public int getUtilisationUp() {
            return utilisationUp;
        }

        public void setUtilisationUp(int utilisationUp) {
            this.utilisationUp = utilisationUp;
        }

        public int getLatency() {
            return latency;
        }

        public void setLatency(int latency) {
            this.latency = latency;
        }

        public int getReliability() {
            return reliability;
        }

        public void setReliability(int reliability) {
            this.reliability = reliability;
        }

        public int getMtu() {
            return mtu;
        }

        public void setMtu(int mtu) {
            this.mtu = mtu;
        }

        public int getStability() {
            return stability;
        }

        public void setStability(int stability) {
            this.stability = stability;
        }

        public int getLowQuality() {
            return lowQuality;
        }

        public void setLowQuality(int lowQuality) {
            this.lowQuality = lowQuality;
        }

        public int getHighQuality() {
            return highQuality;
        }

        public void setHighQuality(int highQuality) {
            this.highQuality = highQuality;
        }

        /**
         * True when every figure is the same; a preset's name is not compared.
         */
        public boolean contentEquals(ThrottleSetting other) {
            // Doubles are compared with Double.compare, which treats two NaN values as equal and
            // 0.0 and -0.0 as different, unlike ==. A null argument gives false. For example, new
            // ThrottleSetting(PRESETS[0]).contentEquals(PRESETS[0]) is true, as the copy
            // constructor copies every compared figure.
            return other != null &&
                    Double.compare(bandwidthDown, other.bandwidthDown) == 0 &&
                    Double.compare(bandwidthUp, other.bandwidthUp) == 0 &&
                    utilisationDown == other.utilisationDown &&
                    utilisationUp == other.utilisationUp &&
                    latency == other.latency &&
                    reliability == other.reliability &&
                    mtu == other.mtu &&
                    stability == other.stability &&
                    lowQuality == other.lowQuality &&
                    highQuality == other.highQuality;
        }
    }

    /**
     * A setting saved under a name, shown in the preset list.
     */
    @XStreamAlias("throttlePreset")
    public static class ThrottlePreset extends ThrottleSetting {
        private String name;

        public ThrottlePreset() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // The name is what a list shows when it renders an item by toString; an unnamed preset
            // returns null.
            return name;
        }
    }

    /**
     * A built-in preset.
     */
    public static class PermanentThrottlePreset extends ThrottlePreset {
        /**
         * The constructor is package-private, so only code in this package can create built-in
         * presets.
         */
        PermanentThrottlePreset(String name, double bandwidthDown, double bandwidthUp, int utilisation, int latency, int mtu) {
            setName(name);
            setBandwidthDown(bandwidthDown);
            setBandwidthUp(bandwidthUp);
            // One utilisation value serves both directions; for "3G" this gives down 1024, up 384,
            // utilisation 100 each way, latency 100 and MTU 1500.
            setUtilisationDown(utilisation);
            setUtilisationUp(utilisation);
            setLatency(latency);
            setMtu(mtu);
            // Reliability, stability and both quality figures are fixed at 100 for every built-in
            // preset.
            setReliability(100);
            setStability(100);
            setLowQuality(100);
            setHighQuality(100);
        }
    }
}
