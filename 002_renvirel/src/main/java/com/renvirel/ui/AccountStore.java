/*
 * Keeps one account's login settings and one avatar file name in MIDP record stores, and caches
 * the account fields in memory. Both constructors open the stores, which stay open until
 * closeStores runs. save writes the six account fields with DataOutputStream as a single record,
 * and load reads them back in the same order. The string getters call load lazily whenever their
 * field is null, and getServer and getGatewayUrl return defaults for empty values.
 */
package com.renvirel.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AccountStore {

    private String username = null;
    private String server = null;
    private String password = null;
    private String gatewayUrl = null;
    private boolean autoConnect = false;
    private boolean rememberPassword = false;

    /**
     * dataStore holds the single account record and settingsStore the single avatar record; each
     * stays null if opening it fails.
     */
    private RecordStore dataStore = null;
    private RecordStore settingsStore = null;
    private RecordStore rosterStore = null;

    /**
     * Leaves every account field null, so the first getter call reads the stored record through
     * load.
     */
    public AccountStore() {
        try {
            // Passing true creates each store if it is missing; if one open throws, the stores
            // after it in this block are not opened and stay null.
            dataStore = RecordStore.openRecordStore("TipicMEdata", true);
            settingsStore = RecordStore.openRecordStore("TipicMESettings", true);
            rosterStore = RecordStore.openRecordStore("TipicMELastRoster", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeds the four strings in memory only, without writing them; since the getters load only for
     * null fields, these values shadow what is stored.
     */
    public AccountStore(String username, String password, String server, String gatewayUrl) {
        this.username = username;
        this.server = server;
        this.password = password;
        this.gatewayUrl = gatewayUrl;

         dataStore = null;
         settingsStore = null;

        try {
            dataStore = RecordStore.openRecordStore("TipicMEdata", true);
            settingsStore = RecordStore.openRecordStore("TipicMESettings", true);
            rosterStore = RecordStore.openRecordStore("TipicMELastRoster", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void closeStores() {
        try {
            if (dataStore != null)
                dataStore.closeRecordStore();
            if (settingsStore != null)
                settingsStore.closeRecordStore();
            if (rosterStore != null)
                rosterStore.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void save(String username, String server, String password,
            String gatewayUrl, boolean autoConnect, boolean rememberPassword) {
        // The fields are updated before anything is written, so they hold the new values even if
        // the write fails; a null argument throws NullPointerException here.
        this.username = new String(username);
        this.server = new String(server);
        this.password = new String(password);
        this.gatewayUrl = new String(gatewayUrl);

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);
        byte[] buffer;

        try {
            // The write order (four UTF strings, then two booleans) must match the read order in
            // load; each string carries a two-byte length prefix.
            dos.writeUTF(username);
            dos.writeUTF(server);
            dos.writeUTF(password);
            dos.writeUTF(gatewayUrl);
            dos.writeBoolean(autoConnect);
            dos.writeBoolean(rememberPassword);
        } catch (IOException e) {
            e.printStackTrace();
        }

        buffer = bas.toByteArray();

        try {
            // The first save adds the record; later saves overwrite whichever record the
            // enumeration yields first, which is the only one while a single record exists.
            if (dataStore.getNumRecords() == 0) {
                dataStore.addRecord(buffer, 0, buffer.length);
            } else {
                // only a single account record is kept; overwrite it
                RecordEnumeration re = dataStore.enumerateRecords(null, null, false);
                int next_id = re.nextRecordId();
                dataStore.setRecord(next_id, buffer, 0, buffer.length);
            }

        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without touching the fields when the store is empty; otherwise it reads the first
     * enumerated record in save's field order.
     */
    public void load() {
        try {
            if (dataStore.getNumRecords() == 0) {
                return;
            }

            RecordEnumeration re = dataStore.enumerateRecords(null, null, false);
            int next_id = re.nextRecordId();

            ByteArrayInputStream bas = new ByteArrayInputStream(dataStore.getRecord(next_id));
            DataInputStream dos = new DataInputStream(bas);

            username = dos.readUTF();
            server = dos.readUTF();
            password = dos.readUTF();
            gatewayUrl = dos.readUTF();
            autoConnect = dos.readBoolean();
            rememberPassword = dos.readBoolean();


        } catch (EOFException e) {
            e.printStackTrace();
            return;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the store is empty, username stays null, so every call repeats the load.
     */
    public String getUsername() {
        if (username == null) {
            load();
        }

        return username;
    }

    public String getServer() {

        if (server == null) {
            load();
        }

        // A null or empty server yields the default host; the stored value itself is not changed.
        if (server == null || server.length() == 0) {
            return "im.example";
        }
        return server;
    }

    public String getPassword() {

        if (password == null) {
            load();
        }

        return password;
    }

    /**
     * Reads the field without calling load, so it reflects stored data only after load has run
     * through one of the string getters.
     */
    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public String getGatewayUrl() {
        if (gatewayUrl == null) {
            load();
        }


        // An empty gateway URL falls back to the first entry of LociMidlet.serverUrls.
        if (gatewayUrl == null || gatewayUrl.length() == 0)
            return LociMidlet.serverUrls[0];

        return gatewayUrl;
    }

    /**
     * Uses the same single-record overwrite scheme as save, on settingsStore.
     */
    public void saveAvatar(String file) {

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bas);
        byte[] buffer;

        try {
            dos.writeUTF(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        buffer = bas.toByteArray();
        try {
            if (settingsStore.getNumRecords() == 0) {
                settingsStore.addRecord(buffer, 0, buffer.length);
            } else {
                RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
                int next_id = re.nextRecordId();
                settingsStore.setRecord(next_id, buffer, 0, buffer.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new table on each call; the "Avatar" key is present only if a record exists and
     * its string was read successfully, otherwise the table is empty.
     */
    public Hashtable loadAvatar() {
        Hashtable avatarTable = new Hashtable();

        try {
            if (settingsStore.getNumRecords() == 0) {
                return avatarTable;
            }
            RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
            int next_id = re.nextRecordId();

            ByteArrayInputStream bas = new ByteArrayInputStream(settingsStore.getRecord(next_id));
            DataInputStream dos = new DataInputStream(bas);

            avatarTable.put("Avatar", dos.readUTF());

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return avatarTable;
    }
}
