/*
 * Loads a SWF movie: SwfReader checks the signature and reads the header, returning a reader
 * placed at the first tag that already inflates compressed files, and a TagReader then reads the
 * tags through this movie's TagFactory. The header reader and tag reader are kept so their header
 * values and tag list can be read after load.
 */
package org.lanreren.swf;

import com.xk72.proxy.relay.ServerHandlerBase;
import org.lanreren.stream.FlvStreamReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class manages a SWF file and its contents.
 */
public class SwfMovie
{
    private SwfReader swfReader = null;
    private CharacterRegistry characters = new CharacterRegistry();
    private TagReader tagReader;
    private TagFactory tagFactory;
    
    public SwfMovie()
    {
        // The default factory builds the three font tag types and an UnknownTag for every other
        // code.
        this(new TagFactory());
    }
    
    public static void main(String[] args) throws IOException
    {
        SwfMovie movie = new SwfMovie();
        FileInputStream in = new FileInputStream("/Users/user/Desktop/main.swf");
        movie.load(in);
        in.close();
    }

    private SwfMovie(TagFactory tagFactory)
    {
        this.tagFactory = tagFactory;
    }
    
    public final void load(InputStream inputStream) throws IOException
    {
        // The header has to be consumed first so that tag reading starts at the first tag header.
        FlvStreamReader reader = readSwf(inputStream);
        // The tag reader keeps a back reference to this movie.
        setTagReader(new TagReader());
        tagReader.readTags(reader);
    }

    private FlvStreamReader readSwf(InputStream inputStream) throws IOException
    {
        SwfReader swf = new SwfReader();
        setSwfReader(swf);
        return swf.read(inputStream);        
    }

    private static void reset()
    {
        // Nothing to reset.
    }


    private Identifiable getCharacter(final int id)
    {
        return characters.get(id);
    }

    private CharacterRegistry getCharacters()
    {
        return characters;
    }

    private void setCharacters(CharacterRegistry characters)
    {
        this.characters = characters;
    }

    private SwfReader getSwfReader()
    {
        return swfReader;
    }

    private void setSwfReader(SwfReader swfReader)
    {
        this.swfReader = swfReader;
    }

    public final TagReader getTagReader()
    {
        return tagReader;
    }

    private void setTagReader(TagReader tagReader)
    {
        this.tagReader = tagReader;
        // readTags fetches the factory through this back reference, so it must be set before any
        // tags are read.
        tagReader.setSwf(this);
    }

    private static boolean alwaysTrue()
    {
        return true;
    }

    public final TagFactory getTagFactory()
    {
        return tagFactory;
    }

    private void setTagFactory(TagFactory tagFactory)
    {
        this.tagFactory = tagFactory;
    }

    private void accept(final ServerHandlerBase visitor)
    {
    }
}
