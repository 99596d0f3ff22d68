/*
 * Keeps a map from integer character id to Identifiable objects. register gives a character
 * without an id the smallest free id counted from 1, stores that id back on the character, and
 * throws IllegalStateException when the id is already in the map. get and lookup return null for
 * an id that is not in the map.
 */
package org.lanreren.swf;

import java.util.HashMap;

public final class CharacterRegistry
{
    private final HashMap<Integer, Identifiable> characters = new HashMap<Integer, Identifiable>();
    
    public final Identifiable get(final int id)
    {
        return lookup(new Integer(id));
    }

    private HashMap<Integer, Identifiable> getCharacters()
    {
        return characters;
    }

    private Identifiable lookup(final Integer id)
    {
        return characters.get(id);
    }

    private void unregister(final Identifiable character)
    {
        final Integer id = character.getTagId();
        removeById(id);
    }

    private void removeById(final Integer id)
    {
        characters.remove(id);
    }

    /**
     * Probes ids 1, 2, 3 and so on; with ids 1, 2 and 4 taken it returns 3.
     */
    private Integer nextFreeId()
    {
        for (int id = 1; true; ++id)
        {
            final Integer tagId = new Integer(id);
            if (lookup(tagId) == null)
            {
                return tagId;
            }
        }
    }

    private void register(final Identifiable character)
    {
        Integer id = character.getTagId();
        if (id == null)
        {
            id = nextFreeId();
            character.setTagId(id);
        }
        if (lookup(id) != null)
        {
            throw new IllegalStateException("Character with id " + id + " already exists.");
        }

        characters.put(id, character);
    }

}
