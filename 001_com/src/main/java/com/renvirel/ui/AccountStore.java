package com.renvirel.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one account record, one settings record and any number of images in RMS stores, each
 * created on first open.
 */
public class AccountStore {
    private RecordStore rosterStore;
    private boolean autoReconnect = false;
    private String username;
    private String server;
    private String password;
    private String gateway;
    private RecordStore dataStore;
    private RecordStore settingsStore;
    private RecordStore imageStore;
    private boolean economy = false;
    private Hashtable images;

    /**
     * Creates an empty account store and opens the internal locations
     */
    public AccountStore() {
        username = null;
        server = null;
        password = null;
        gateway = null;
        dataStore = null;
        settingsStore = null;
        try {
            // If one open fails, the stores after it stay null.
            dataStore = RecordStore.openRecordStore("TipicMEdata", true);
            settingsStore = RecordStore.openRecordStore("TipicMESettings", true);
            rosterStore = RecordStore.openRecordStore("TipicMELastRoster", true);
            imageStore = RecordStore.openRecordStore("TipicMEImage", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the data, settings, roster and image stores
     */
    public void closeStores() {
        try {
            if (dataStore != null)
                dataStore.closeRecordStore();
            if (settingsStore != null)
                settingsStore.closeRecordStore();
            if (rosterStore != null)
                rosterStore.closeRecordStore();
            if (imageStore != null)
                imageStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads account information from the memory
     */
    public void loadAccount() {
        try {
            // With nothing saved, the fields keep their previous values, which are null at first.
            if (dataStore.getNumRecords() == 0)
                return;
            // Only the first enumerated record is read; saveAccount keeps exactly one.
            RecordEnumeration e = dataStore.enumerateRecords(null, null, false);
            byte[] rec = dataStore.getRecord(e.nextRecordId());
            ByteArrayInputStream bas = new ByteArrayInputStream(rec);
            DataInputStream dis = new DataInputStream(bas);
            // The read order must match the write order in saveAccount exactly.
            username = dis.readUTF();
            server = dis.readUTF();
            password = dis.readUTF();
            gateway = dis.readUTF();
            autoReconnect = dis.readBoolean();
            economy = dis.readBoolean();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @return true if economy (no nicks) mode is enabled
     */
    public boolean isEconomy() {
        // Not lazily loaded; this is false until loadAccount has run.
        return economy;
    }

    /**
     * Reads the stored images on first use and caches them.
     * If none are stored, the table is empty.
     *
     * @return stored images by name
     */
  public Hashtable getImages() {
      try {
          // Built once. Images saved later through saveImage do not appear in this cached table.
          if (images == null) {
             images = new Hashtable();
             if (imageStore.getNumRecords() != 0) {
                 RecordEnumeration e = imageStore.enumerateRecords(null, null, false);
                 e.reset();
                 while (e.hasNextElement()) {
                     byte[] rec = imageStore.getRecord(e.nextRecordId());
                     ByteArrayInputStream bas = new ByteArrayInputStream(rec);
                     DataInputStream dis = new DataInputStream(bas);
                     String name = dis.readUTF();
                     // The record is writeUTF(name) followed by raw image bytes. The image starts
                     // after the bytes readUTF consumed, e.g. name "a" takes 2+1=3 bytes, so the
                     // image starts at offset 3.
                     Image img = Image.createImage(rec, rec.length - dis.available(), dis.available());
                     System.out.println("name: " +name);
                     images.put(name, img);
                 }
                 
             }
        }
      } catch (Exception exc) {
        exc.printStackTrace();
    }
    
return images;
}

    /**
     * @return the cached account password. Null if none is stored on the phone.
     */
    public String getPassword() {
        // Lazily loaded. Still null if no account was ever saved.
        if (password == null)
            loadAccount();
        return password;
    }

    /**
     * @return http gateway for this account on the phone. Can be empty.
     */
    public String getGateway() {
        if (gateway == null)
            loadAccount();
        return gateway;
    }

    /**
     * @return whether we should auto connect
     */
    public boolean isAutoReconnect() {
        // Not lazily loaded; this is false until loadAccount has run.
        return autoReconnect;
    }

    /**
     * @return the XMPP server of this account
     */
    public String getServer() {
        if (server == null)
            loadAccount();
        return server;
    }

    /**
     * @return the settings currently stored for this account
     */
    public Hashtable getSettings() {
        Hashtable settings = new Hashtable();
        try {
            if (settingsStore.getNumRecords() == 0)
                return settings;
            RecordEnumeration e = settingsStore.enumerateRecords(null, null, false);
            // Only the first settings record is read, and only the Avatar key is filled.
            byte[] rec = settingsStore.getRecord(e.nextRecordId());
            ByteArrayInputStream bas = new ByteArrayInputStream(rec);
            DataInputStream dis = new DataInputStream(bas);
            settings.put("Avatar", dis.readUTF());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return settings;
    }

    /**
     * @return the user name of your active account. Null if no account is stored
     */
    public String getUsername() {
        if (username == null)
            loadAccount();
        return username;
    }


    /**
     * Saves information about a user to the stores.
     *
     * @param username  the username of this user on the server
     * @param server    the server that will be used to log in
     * @param password  the password stored
     * @param gateway   the gateway stored
     * @param reconnect do we set this account to automatically
     *                  connect with it at startup
     * @param economy   do we operate in economy(no nicks) mode
     */
    public void saveAccount(String username, String server, String password, String gateway, boolean reconnect,
                            boolean economy) {
        // All four strings must be non-null, both for new String and for writeUTF.
        this.username = new String(username);
        this.server = new String(server);
        this.password = new String(password);
        this.gateway = new String(gateway);

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);
        try {
            dos.writeUTF(username);
            dos.writeUTF(server);
            dos.writeUTF(password);
            dos.writeUTF(gateway);
            dos.writeBoolean(reconnect);
            dos.writeBoolean(economy);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] toSave = bas.toByteArray();
        try {
            // The first save adds the record; later saves overwrite it, so at most one account is
            // stored.
            if (dataStore.getNumRecords() == 0) {
                dataStore.addRecord(toSave, 0, toSave.length);
                return;
            } else {
                RecordEnumeration e = dataStore.enumerateRecords(null, null, false);
                dataStore.setRecord(e.nextRecordId(), toSave, 0, toSave.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void saveImage(String name, byte[] data) {
        System.out.println("saving file: " + name);
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            dos.writeUTF(name);
            // No length is written for data, so getImages takes everything after the name as the
            // image.
            dos.write(data);
            byte[] toSave = bas.toByteArray();
            // Each call adds a new record, even for a name already stored. When duplicates are
            // read, the last one enumerated replaces the others in the table.
            imageStore.addRecord(toSave, 0, toSave.length);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
