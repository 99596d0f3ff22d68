package org.lanreren.swf;

/**
 * Any object that may participate in a CharacterRegistry.
 */
public interface Identifiable
{
    public Integer getTagId();

    /**
     * A null id asks CharacterRegistry to assign the lowest free one.
     */
    public void setTagId(Integer id);
}
