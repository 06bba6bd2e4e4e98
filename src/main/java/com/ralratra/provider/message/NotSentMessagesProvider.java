/*
 * Keeps messages that have not been sent yet, keyed by message id, in a map that
 * FileBackedProvider reads and writes through the two stream callbacks. Adding a message whose id
 * is already present replaces the earlier one, and remove matches on the id alone.
 */
package com.ralratra.provider.message;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.Message;
import com.ralratra.provider.FileBackedProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NotSentMessagesProvider extends FileBackedProvider implements Closeable {

    private static NotSentMessagesProvider instance;
    private Map<Integer, Message> cache;

    public static synchronized NotSentMessagesProvider getInstance(Context context) {
        if (instance == null) {
            instance = new NotSentMessagesProvider(context);
        }
        return instance;
    }

    public Collection<Message> getAll() {
        // Returns the map's live values view, so later add or remove calls show through it.
        return cache.values();
    }

    public Message get(int messageId) {
        return cache.get(messageId);
    }

    public void add(Message message) {
        cache.put(message.getId(), message);
    }

    public void remove(Message message) {
        cache.remove(message.getId());
    }

    @Override
    protected String getName() {
        return "notSentMessages";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // The cast expects a HashMap, which is what onOutputStreamOpened writes, because cache is
        // only ever created as a HashMap or read back as one.
        cache = (HashMap<Integer, Message>) objectInputStream.readObject();
    }

    @Override
    protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException {
        objectOutputStream.writeObject(cache);
    }

    @Override
    public void close() {
        instance = null;
    }

    private NotSentMessagesProvider(Context context) {
        super(context);
        // cache has no field initializer, because Java runs initializers after super(context); if
        // cache was set during that call it is kept, and only otherwise does an empty map take its
        // place.
        if (cache == null)
            cache = new HashMap<>();

        CloseManager.getInstance().add(this);
    }
}
