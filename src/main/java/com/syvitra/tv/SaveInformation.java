/*
 * Keeps app settings in SharedPreferences. User name, password and server address are
 * AES-encrypted with a key derived from the device id, Base64-encoded and stored each in its own
 * preferences file under "data". The device id, display font, last channel and favourites sit
 * unencrypted in the "channellist" file. loadData must run first, since it sets ctx, which every
 * other method reads. On first run it stores a SHA-1 of the platform ANDROID_ID and returns false
 * without loading cached values.
 */
package com.syvitra.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveInformation {
    public String android_id;
    public String cachedUsername;
    public String cachedPassword;
    public String cachedServerIP;
    public int LastChannel;
    Context ctx;


    /**
     * Returns true and fills the cached fields only when an id was already stored; on first run
     * the cached fields stay unset.
     */
    public boolean loadData(Context ctx1) {
        ctx = ctx1;
        //GET STORED ANDROID ID, OR CREATE ONE ON FIRST RUN
        android_id = GetAndroidId();
        if (android_id != null && android_id.length() > 0) {
            LastChannel = GetLastSelectedChannel();
            cachedUsername = GetUser();
            cachedPassword = GetPass();
            cachedServerIP = GetServerIP();
            return  true;
        } else {
            String android_id1 = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // The platform id is hashed to 40 lowercase hex characters before it is stored.
            String android_id2 = SHA1(android_id1);
            SaveAndroidId(android_id2);
            // Read back through GetAndroidId so android_id holds the same derived form as on later
            // launches, keeping the encryption key unchanged between runs.
            android_id = GetAndroidId();
        }
        return false;
    }

    /**
     * Two lowercase hex characters per byte, high nibble first; the do-while runs exactly twice.
     * The 0x0F masks drop sign extension, so byte -1 gives "ff" and 0x3F gives "3f".
     */
    private String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public String SHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] sha1hash;
            // ISO-8859-1 has one byte per char, so text.length() equals the byte count; any
            // exception, including null text, returns null.
            md.update(text.getBytes("iso-8859-1"), 0, text.length());
            sha1hash = md.digest();
            return convertToHex(sha1hash);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SHA-1 of android_id gives 20 bytes, cut to the first 16 for an AES-128 key; android_id must
     * already be set by loadData.
     */
    public SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte [] key = Arrays.copyOf(sha.digest(android_id.getBytes()), 16);
        return new SecretKeySpec(key, "AES");
    }

    public byte[] encryptMsg(String message, SecretKey secret)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidParameterSpecException,
            IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        // PKCS5 padding always adds bytes up to a whole 16-byte block, so a 5-byte message
        // encrypts to 16 bytes and a 16-byte one to 32.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secret);

        return cipher.doFinal(message.getBytes("UTF-8"));
    }

    /*
     * Decrypts an AES encrypted message.
     */
    public String decryptMsg(byte[] cipherText, SecretKey secret)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidParameterSpecException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Needs the key used to encrypt; a different key usually fails the padding check and
        // throws, which GetData turns into null.
        cipher.init(Cipher.DECRYPT_MODE, secret);
        return new String(cipher.doFinal(cipherText), "UTF-8");
    }

    /**
     * The first argument names the preferences file. Base64 flag 0 matches the flag GetData
     * decodes with; any exception is printed and nothing is written.
     */
    public void SaveData(String usernameOrpassword, String usernameOrpasswordData) {

        try {
            SecretKey key = generateKey();
            byte[] encrypted = encryptMsg(usernameOrpasswordData, key);
            String enc = Base64.encodeToString(encrypted, 0);

            //Storing in share pref
            SharedPreferences settings = ctx.getSharedPreferences(usernameOrpassword, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("data", enc);
            editor.commit();
        }catch(Exception e){
            System.out.println(e.toString());

        }
    }

    /**
     * Returns null when nothing is stored in that file, or when decoding or decryption throws.
     */
    public String GetData(String usernameOrpassword) {

        try {
            SecretKey key = generateKey();
            //Retrieve the values
            SharedPreferences settings = ctx.getSharedPreferences(usernameOrpassword, 0);
            String dataJSON = settings.getString("data", "");
            if(dataJSON.length()>0){
                // Decrypt
                return decryptMsg(Base64.decode(dataJSON, 0), key);
            }
        }catch(Exception e){

        }
        return null;
    }
    public void SaveUserPass(String username, String password){
        SaveData("username",username);
        SaveData("password",password);
    }
    public void SaveServerIP(String serverip){
        SaveData("serverip",serverip);
    }

    public void SaveAndroidId(String androidId) {
        try {
            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("andy", androidId);
            editor.commit();

        }catch(Exception e){

        }
    }

    /**
     * Returns null when no id is stored; otherwise the SHA-1 hex of the stored value with a fixed
     * suffix appended, not the stored value itself. An exception leaves the empty-string initial
     * value.
     */
    public String GetAndroidId() {

        String id="";
        try {
            //Retrieve the values
            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            String dataJSON = settings.getString("andy", "");
            if(dataJSON=="")
                return null;
            String dataJSON2 = dataJSON+"kY8yunYVWsCvJv";
            id = SHA1(dataJSON2);

        }catch(Exception e){

        }
        return id;
    }
    public String GetUser() {
        return GetData("username");
    }
    public String GetPass() {
        return GetData("password");
    }
    public String GetServerIP() {
        return GetData("serverip");
    }
    public void SaveDisplayFont(int font){
        try {

            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("displayoption", font);
            editor.commit();

        } catch (Exception e) {

        }
    }
    /**
     * Defaults to 23, the same starting value RecordingsMain uses.
     */
    public int GetDisplayFont(){
        int id=23;
        try {

            //Retrieve the values
            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            id=settings.getInt("displayoption", 23);

        }catch(Exception e){

        }
        return id;
    }

    public void SaveLastSelectedChannel(int id) {
        try {

            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("id", id);
            editor.commit();

        } catch (Exception e) {

        }
    }
    /**
     * 0 when no channel has been saved.
     */
    public int GetLastSelectedChannel(){
        int id=0;
        try {

            //Retrieve the values
            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            id=settings.getInt("id", 0);

        }catch(Exception e){

        }
        return id;
    }
     /**
      * Stores the channels as a JSON object under "fav", so [5, 12] becomes {"fav":[5,12]}; a
      * non-Integer element throws, is printed, and the method returns false with nothing written.
      */
     public boolean SaveListFavorite(List favorites) {

        JSONObject mainObj;
        try {
            mainObj=new JSONObject();
            JSONArray favoritearray = new JSONArray();
            for(int k=0;k<favorites.size();k++){
                int channel=(Integer) favorites.get(k);
                favoritearray.put(channel);
            }
            mainObj.put("fav",favoritearray);

            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("fav", mainObj.toString());
            editor.commit();

        } catch (Exception e) {
            System.out.println(e.toString());
            return  false;
        }
        return true;
     }
    /**
     * Returns null when nothing is stored or parsing fails; elements are added as JSONArray.get
     * returns them, without conversion.
     */
    public List GetListFavorite() {
        try {

            //Retrieve the values
            SharedPreferences settings = ctx.getSharedPreferences("channellist", 0);
            String favarray = settings.getString("fav", "");
            if ((favarray == null || favarray.length() <= 0))
                return null;

            JSONObject json = new JSONObject(favarray);
            List models = new ArrayList<>();
            JSONArray jsonArray = json.getJSONArray("fav");
            if (jsonArray != null) {
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    models.add(jsonArray.get(i));
                }
            }
            return models;

        }catch(Exception e){

        }
        return null;
    }
}
