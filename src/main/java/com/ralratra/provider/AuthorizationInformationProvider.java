/*
 * Holds the logged-in user's login, id and authorization token in one shared instance. The values
 * are loaded from a cache-directory file when the instance is first created and written back by
 * persist. The fields are written in the order login, id, token, and they must be read back in
 * that same order. The authorized User object is kept only in memory and never goes into the file.
 */
package com.ralratra.provider;

import android.content.Context;

import com.ralratra.helper.group.CloseManager;
import com.ralratra.mixin.Closeable;
import com.ralratra.primaryObject.User;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AuthorizationInformationProvider extends FileBackedProvider implements Closeable{
	private static AuthorizationInformationProvider instance;
	private User authorizedUser;
	
	/**
	 * These fields have no initializers, so the values read during the superclass constructor are
	 * not reset after super returns.
	 */
	private int authorizedUserId;
	private String login;
	private String authorizationToken;

	public static synchronized AuthorizationInformationProvider getInstance(Context context){
		if (instance == null){
			instance = new AuthorizationInformationProvider(context);
		}
		return instance;
	}
	
	public void setLogin(String login){
		this.login = login;
	}
	
	public String getLogin(){
		return login;
	}
	
	public void setAuthorizedUserId(int authorizedUserId){
		this.authorizedUserId = authorizedUserId;
	}
	
	public int getAuthorizedUserId(){
		return authorizedUserId;
	}

	public void setAuthorizationToken(String authorizationToken){
		this.authorizationToken = authorizationToken;
	}
	
	public String getAuthorizationToken(){
		return authorizationToken;
	}

	public synchronized void setAuthorizedUser(User authorizedUser){
		this.authorizedUser = authorizedUser;
	}
	
	public synchronized User getAuthorizedUser(){
		return authorizedUser;
	}
	
	/**
	 * Returns true when the store file exists, for example after an earlier persist. It does not
	 * show whether the fields currently hold values.
	 */
	public boolean isPersisted(){
		File storeFile = new File(storeFilePath);
		return storeFile.exists();
	}

	@Override
	protected String getName(){
		return "authorizationInformation";
	}

	/**
	 * With this override, the base constructor never calls getInstance here. The base version
	 * would call it while instance is still null and would construct this class again.
	 */
	@Override
	protected String getStoreFileName(Context context){
		return getName();
	}
	
	/**
	 * The reads must match onOutputStreamOpened: an object, then an int, then an object. If the
	 * order differs, an exception is thrown and the base class only logs it, so the fields stay
	 * unset.
	 */
	@Override
	protected void onInputStreamOpened(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException{
		login = (String)objectInputStream.readObject();
		authorizedUserId = objectInputStream.readInt();
		authorizationToken = (String)objectInputStream.readObject();
	}
	
	@Override
	protected void onOutputStreamOpened(ObjectOutputStream objectOutputStream) throws IOException{
		objectOutputStream.writeObject(login);
		objectOutputStream.writeInt(authorizedUserId);
		objectOutputStream.writeObject(authorizationToken);
	}
	
	@Override
	public void close(){
		instance = null;
	}
	
	/**
	 * super runs initFromFile before this body, so the fields are already loaded by the time the
	 * instance is registered with the close manager.
	 */
	private AuthorizationInformationProvider(Context context){
		super(context);
		CloseManager.getInstance().add(this);
	}
	
}
