package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

/**
 * The Protocol Buffers descriptor files the user added, and how fetched descriptors are cached.
 */
@XStreamAlias("protobufConfiguration")
public class ProtobufConfiguration extends AbstractConfiguration {
    /**
     * Has no setter. Descriptors are added and removed through the returned list, which fires no
     * change event.
     */
    private List<DescriptorFile> descriptors = new ArrayList<DescriptorFile>();
    private boolean cacheDescriptors = true;
    /** How long a descriptor found by heuristics stays cached, in milliseconds. */
    private long heuristicTTL = 3600000L;

    @Override
    public void init() {
        super.init();
        // A list read back as null is replaced so getDescriptors never returns null.
        if (descriptors == null) {
            descriptors = new ArrayList<DescriptorFile>();
        }
    }

    public List<DescriptorFile> getDescriptors() {
        return descriptors;
    }

    public boolean isCacheDescriptors() {
        return cacheDescriptors;
    }

    public void setCacheDescriptors(boolean cacheDescriptors) {
        boolean old = this.cacheDescriptors;
        this.cacheDescriptors = cacheDescriptors;
        firePropertyChange("cacheDescriptors", old, cacheDescriptors);
    }

    public long getHeuristicTTL() {
        return heuristicTTL;
    }

    public void setHeuristicTTL(long heuristicTTL) {
        long old = this.heuristicTTL;
        this.heuristicTTL = heuristicTTL;
        firePropertyChange("heuristicTTL", old, heuristicTTL);
    }

    /**
     * A descriptor set file as added by the user: its name and its bytes.
     */
    @XStreamAlias("descriptorFile")
    public static class DescriptorFile {
        private String name;
        private byte[] desc;

        /**
         * Leaves name and desc null.
         */
        public DescriptorFile() {
        }

        public DescriptorFile(String name, byte[] desc) {
            this.name = name;
            // The array is kept as given, not copied, and getDesc returns that same array.
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        public byte[] getDesc() {
            return desc;
        }
    }
}
