/*
 * Pairs an exporter class with a display label and a description so export formats can be listed
 * and chosen. toString returns the label, which lets list widgets show it directly, and
 * createExporter builds a new exporter reflectively on every call. Equality and the hash code use
 * the description only, so two entries with different classes or labels but the same description
 * count as equal.
 */
package com.xk72.charles.tools;

import com.xk72.charles.export.Exporter;

final class ExportFormatEntry {
    private final Class<? extends Exporter> exportClass;
    private final String label;
    private final String description;

    public ExportFormatEntry(final Class<? extends Exporter> exportClass, final String label, final String description) {
        this.exportClass = exportClass;
        this.label = label;
        this.description = description;
    }

    @Override
    public String toString() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public Exporter createExporter() {
        try {
            // The class needs an accessible no-argument constructor; reflection failures are
            // wrapped in RuntimeException, so callers handle no checked exceptions.
            return exportClass.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final ExportFormatEntry other = (ExportFormatEntry) obj;
        if (description == null) {
            if (other.description != null) return false;
        } else if (!description.equals(other.description)) return false;
        return true;
    }

}
