/*
 * Gives subclasses a serialized file in the app's cache directory. The constructor builds the
 * path, loads the file through onInputStreamOpened, and registers with the persistence manager.
 * persist rewrites the file through onOutputStreamOpened. Subclasses supply only the name and the
 * read and write steps.
 */
package com.ralratra.provider;

import android.content.Context;

import com.ralratra.helper.group.PersistenceManager;
import com.ralratra.mixin.Persistable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class FileBackedProvider implements Persistable {
	protected String storeFilePath;
	
	@Override
	public void persist(){
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(storeFilePath);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			onOutputStreamOpened(objectOutputStream);
			objectOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected FileBackedProvider(Context context){
		// getStoreFileName can be overridden and is called during construction. It therefore runs
		// before subclass field initializers and constructor bodies.
		storeFilePath = context.getCacheDir() + File.separator + getStoreFileName(context);
		initFromFile();
		PersistenceManager.getInstance().add(this);
	}
	
	/**
	 * The default file name is per user. For example, the name "meetings" with user id 7 gives
	 * "meetingsFor7.ser". Building it creates or reuses the authorization provider to read the id.
	 */
	protected String getStoreFileName(Context context){
		AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);
		return String.format(getName() + "For%d.ser", authorizationInformationProvider.getAuthorizedUserId());
	}
	
	/**
	 * When the file is missing, a FileNotFoundException is logged and the subclass state is left
	 * as it was, so a first run starts with unset fields.
	 */
	private void initFromFile(){
		try (FileInputStream inputStream = new FileInputStream(storeFilePath);
				ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
			onInputStreamOpened(objectInputStream);
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	protected abstract void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException;
	protected abstract void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException;
	protected abstract String getName();	
}
