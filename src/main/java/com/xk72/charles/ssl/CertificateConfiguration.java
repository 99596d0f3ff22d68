/*
 * Serializable bean that describes a stored certificate by its name, the time it was added and a
 * file alias; XStream writes it under the element name certificate. Equality and hashing use all
 * three fields, and a null field equals only another null.
 */
package com.xk72.charles.ssl;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.util.Keep;
import com.xk72.util.KeepBeanProperties;

import java.io.Serializable;
import java.util.Date;

@XStreamAlias("certificate")
@Keep
@KeepBeanProperties
public class CertificateConfiguration implements Serializable {
    private String name;
    private Date added;
    private String fileAlias;

    /**
     * Leaves every field null until the setters are called.
     */
    public CertificateConfiguration() {
    }

    /**
     * Stamps added with the current time, so two instances built from the same name and alias at
     * different moments are not equal.
     */
    public CertificateConfiguration(final String certificateName, final String alias) {
        name = certificateName;
        added = new Date();
        fileAlias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Date getAdded() {
        return added;
    }

    public void setAdded(final Date added) {
        this.added = added;
    }

    public String getFileAlias() {
        return fileAlias;
    }

    public void setFileAlias(final String fileAlias) {
        this.fileAlias = fileAlias;
    }

    /**
     * Folds added, fileAlias and name in that order with prime 31; a null field adds 0, which
     * keeps equal objects hashing the same under equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.added == null) ? 0 : this.added.hashCode());
        result = prime * result + ((this.fileAlias == null) ? 0 : this.fileAlias.hashCode());
        result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Compares exact classes, so a subclass instance never equals a base instance even when
        // the fields match.
        if (getClass() != obj.getClass()) return false;
        final CertificateConfiguration other = (CertificateConfiguration) obj;
        if (this.added == null) {
            if (other.added != null) return false;
        } else if (!this.added.equals(other.added)) return false;
        if (this.fileAlias == null) {
            if (other.fileAlias != null) return false;
        } else if (!this.fileAlias.equals(other.fileAlias)) return false;
        if (this.name == null) {
            if (other.name != null) return false;
        } else if (!this.name.equals(other.name)) return false;
        return true;
    }

}
