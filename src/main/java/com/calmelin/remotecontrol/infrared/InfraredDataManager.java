/*
 * Serves an infrared code library from a local SQLite cache and falls back to signed HTTPS POST
 * requests. getTypes, getBrands, getRemotes and getDevice each call a loader on a table named from
 * their arguments. A null or empty result triggers a fetch, and a successful reply is saved over
 * that table's rows before it reaches the caller's Callback. The shared cacheState links them:
 * loadTypeList and getTypes set it, and the brand, remote and device loaders return null unless it
 * is 1, so until getTypes has set it to 1 those lookups always fetch. registerDevice and
 * getActivationCode touch no table.
 */
package com.calmelin.remotecontrol.infrared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.calmelin.net.http.HttpsRequest;
import com.calmelin.utils.CommonUtils;
import com.calmelin.utils.DateUtils;
import com.calmelin.utils.FileLogger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most load and save methods are synchronized on the instance, so a save's create, delete and
 * insert steps do not interleave with another synchronized method on the same database handle.
 */
public class InfraredDataManager {
    /**
     * Result channel for every request and lookup. On success, data is a List of maps for types,
     * brands and remotes, a Map for a device, the activation text for getActivationCode, and null
     * for registerDevice. On failure, data is null and error holds the server's message, a fixed
     * text, or null.
     */
    public interface Callback {
        void onResult(boolean success, Object data, String error);
    }

    /**
     * Opened once in the constructor. Each method checks isOpen first and returns null or false
     * when it is closed, so callers see a closed database as a cache miss or a failed save.
     */
    private SQLiteDatabase database;
    // The code library's address: the code's own unless the server settings name another (e.g. a test server).
    private final String url;

    // 缓存状态 0-需要检查缓存时间 1-缓存已确认且完好 2-缓存已过期或无效需要重新拉取
    private byte cacheState;

    /**
     * Opens or creates the database file under the app's private files directory and reads the
     * library address from the ServerSetting preferences. No tables are made here; each one
     * appears on its first save.
     */
    public InfraredDataManager(Context context) {
        database = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().getPath() + "/YKInfrared.db",
                null);
        url = context.getSharedPreferences("ServerSetting", Context.MODE_PRIVATE).getString("IrLibraryUrl", "https://api.yaokongyun.cn/chip/m.php");

        // Starting at 0 means loadTypeList runs the seven-day age check on its first read; only
        // state 0 triggers it.
        cacheState = 0;
    }

    /**
     * Reads every row of T_<name> into maps with keys t and name. Returns null when the database
     * is closed or the query fails, for example because the table does not exist yet. Returns an
     * empty list when the table has no rows or the cache is judged stale; getTypes treats both as
     * a miss.
     */
    private synchronized List<Map> loadTypeList(String name) {
        if (!database.isOpen()) return null;

        String tableName = "T_" + name;

        List<Map> types = new ArrayList<>();

        Cursor cursor;
        try {
            cursor = database.rawQuery("select * from " + tableName, null);
        } catch (Exception e) {
            return null;
        }
        while (cursor.moveToNext()) {
            // The age check runs on the first row only, because after it cacheState is 1 or the
            // method has returned. saveTypes writes the same time into every row, so one row
            // speaks for the table. An empty table leaves the state at 0, and in state 2 the check
            // is skipped and rows are returned as stored.
            if (cacheState == 0) {
                // 检查时间
                long lastTime = cursor.getLong(cursor.getColumnIndex("time"));
                long now = DateUtils.currentTimeMillis();
                // Milliseconds to days: a gap of 604,800,000 ms gives 604800000 / 3600000 / 24 =
                // 7.0, floored to 7, which counts as stale. A gap of 6.9 days floors to 6 and
                // passes.
                double passedTime = (now-lastTime)*1.0/3600000/24;
                int period = (int) Math.floor(passedTime);
                if (period >= 7) {
                    // Stale: the state becomes 2 and the still-empty list is returned, so getTypes
                    // fetches again. Saving the new list there does not reset state 2, so the
                    // other loaders keep returning null.
                    cacheState = 2;
                    cursor.close();
                    return types;
                }
                cacheState = 1;
            }
            Map<String, Object> info = new HashMap<>();
            info.put("t", cursor.getInt(cursor.getColumnIndex("t")));
            String _name = cursor.getString(cursor.getColumnIndex("name"));
            // Null text columns become empty strings so every key in the map holds a String; the
            // other loaders below do the same.
            if (_name == null) _name = "";
            info.put("name", _name);
            types.add(info);
        }
        cursor.close();

        return types;
    }

    /**
     * Reads B_<name>_<type> into maps with bid, name and common. It only runs when cacheState is
     * 1, that is, after loadTypeList found fresh rows or getTypes saved a new list from state 0.
     * Otherwise it returns null and getBrands fetches.
     */
    private synchronized List<Map> loadBrands(String name, int type) {
        if (cacheState != 1) return null;

        if (!database.isOpen()) return null;

        // For name "x" and type 3 the table is B_x_3, the same name saveBrands creates.
        String tableName = "B_" + name + "_" + type;

        Cursor cursor;
        try {
            cursor = database.rawQuery("select * from " + tableName, null);
        } catch (Exception e) {
            return null;
        }

        List<Map> brands = new ArrayList<>();
        while (cursor.moveToNext()) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("bid", cursor.getInt(cursor.getColumnIndex("bid")));
            String _name = cursor.getString(cursor.getColumnIndex("name"));
            if (_name == null) _name = "";
            info.put("name", _name);
            info.put("common", cursor.getInt(cursor.getColumnIndex("common")));

            brands.add(info);
        }
        cursor.close();

        return brands;
    }

    /**
     * Reads R_<name>_<type>_<brandId>, one map per remote, with text fields defaulted to empty
     * strings and integer columns read as ints. The cacheState gate and the null-on-failure rules
     * match loadBrands.
     */
    private List<Map> loadRemotes(String name, int type, int brandId) {
        if (cacheState != 1) return null;

        if (!database.isOpen()) return null;

        // For name "x", type 3 and brandId 42 the table is R_x_3_42, matching saveRemotes.
        String tableName = "R_" + name + "_" + type + "_" + brandId;

        Cursor cursor;
        try {
            cursor = database.rawQuery("select * from " + tableName, null);
        } catch (Exception e) {
            return null;
        }

        List<Map> remotes = new ArrayList<>();
        while (cursor.moveToNext()) {
            Map<String, Object> info = new HashMap<>();
            String rid = cursor.getString(cursor.getColumnIndex("rid"));
            if (rid == null) rid = "";
            info.put("rid", rid);
            info.put("v", cursor.getInt(cursor.getColumnIndex("v")));
            String _name = cursor.getString(cursor.getColumnIndex("name"));
            if (_name == null) _name = "";
            info.put("name", _name);
            info.put("t", cursor.getInt(cursor.getColumnIndex("t")));
            String be_rmodel = cursor.getString(cursor.getColumnIndex("be_rmodel"));
            if (be_rmodel == null) be_rmodel = "";
            info.put("be_rmodel", be_rmodel);
            String rmodel = cursor.getString(cursor.getColumnIndex("rmodel"));
            if (rmodel == null) rmodel = "";
            info.put("rmodel", rmodel);
            String rdesc = cursor.getString(cursor.getColumnIndex("rdesc"));
            if (rdesc == null) rdesc = "";
            info.put("rdesc", rdesc);
            info.put("order_no", cursor.getInt(cursor.getColumnIndex("order_no")));
            info.put("zip", cursor.getInt(cursor.getColumnIndex("zip")));
            String rc_command = cursor.getString(cursor.getColumnIndex("rc_command"));
            if (rc_command == null) rc_command = "";
            info.put("rc_command", rc_command);

            remotes.add(info);
        }
        cursor.close();

        return remotes;
    }

    /**
     * Reads the stored device from D_<name>_<version>, taking only the first row, since saveDevice
     * keeps one row per table. Values come back as Strings and ints, unlike the fetched map, whose
     * numbers are Gson Doubles.
     */
    private synchronized Map loadDevice(String name, String version) {
        if (cacheState != 1) return null;

        if (!database.isOpen()) return null;

        Map<String, Object> info = new HashMap<>();

        String tableName = "D_" + name + "_" + version;

        Cursor cursor;
        try {
            cursor = database.rawQuery("select * from " + tableName, null);
        } catch (Exception e) {
            return null;
        }

        if (cursor.moveToNext()) {
            String rid = cursor.getString(cursor.getColumnIndex("rid"));
            if (rid == null) rid = "";
            info.put("rid", rid);
            info.put("v", cursor.getInt(cursor.getColumnIndex("v")));
            info.put("codeset", cursor.getInt(cursor.getColumnIndex("codeset")));
            String _name = cursor.getString(cursor.getColumnIndex("name"));
            if (_name == null) _name = "";
            info.put("name", _name);
            info.put("t", cursor.getInt(cursor.getColumnIndex("t")));
            String be_rmodel = cursor.getString(cursor.getColumnIndex("be_rmodel"));
            if (be_rmodel == null) be_rmodel = "";
            info.put("be_rmodel", be_rmodel);
            String rmodel = cursor.getString(cursor.getColumnIndex("rmodel"));
            if (rmodel == null) rmodel = "";
            info.put("rmodel", rmodel);
            String rdesc = cursor.getString(cursor.getColumnIndex("rdesc"));
            if (rdesc == null) rdesc = "";
            info.put("rdesc", rdesc);
            info.put("zip", cursor.getInt(cursor.getColumnIndex("zip")));
            String rc_command = cursor.getString(cursor.getColumnIndex("rc_command"));
            if (rc_command == null) rc_command = "";
            info.put("rc_command", rc_command);
            String _o = cursor.getString(cursor.getColumnIndex("_o"));
            if (_o == null) _o = "";
            info.put("_o", _o);
            String _z = cursor.getString(cursor.getColumnIndex("_z"));
            if (_z == null) _z = "";
            info.put("_z", _z);
        }
        cursor.close();

        // An empty table yields an empty map, which getDevice treats as a miss just like null.
        return info;
    }

    /**
     * Requests one device's codes, sending version as the URL-encoded r field and name as f. The
     * reply must be a JSON array, and its first object is copied into a LinkedTreeMap in the
     * server's key order, with numbers left as Gson Doubles, and handed to the callback.
     */
    private void fetchRemote(String version, String name, Callback callback) {
        HttpsRequest httpsRequest = new HttpsRequest("POST", new HttpsRequest.HttpsCallback() {
            @Override
            public void onResult(boolean success, String data) {
                if (callback == null) return ;
                if (success && data != null) {
                    Gson gson = new Gson();
                    try {
                        // An empty array makes get(0) throw, and a JSON object where an array is
                        // expected makes fromJson throw; both cases land in the catch below.
                        List<Map<String, Object>> rs = gson.fromJson(data, new TypeToken<List<Map<String, Object>>>(){}.getType());
                        Map rs0 = rs.get(0);

                        Map info = new LinkedTreeMap();
                        Set set = rs0.entrySet();
                        for (Object entry : set) {
                            Map.Entry _entry = (Map.Entry) entry;
                            String key = (String) _entry.getKey();
                            // Whatever JSON value rc_command holds is turned back into JSON text.
                            // It is then a String, which saveDevice stores in its text column;
                            // saveDevice skips other value types.
                            if (key.equals("rc_command")) {
                                String rc_command = gson.toJson(_entry.getValue());
                                info.put(_entry.getKey(), rc_command);
                            } else {
                                info.put(_entry.getKey(), _entry.getValue());
                            }
                        }

                        callback.onResult(true, info, null);
                    } catch (Exception e) {
                        e.printStackTrace();

                        String error = null;
                        try {
                            // Second attempt: if the reply is a JSON object with a string error
                            // field, that message is passed on. Otherwise error stays null, as for
                            // an empty array, which cannot be read as a Map.
                            Map errData = gson.fromJson(data, Map.class);
                            if (errData != null && errData.get("error") instanceof String) error = (String) errData.get("error");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        callback.onResult(false, null, error);        // 失败
                    }
                } else {
                    // A transport failure passes the raw reply text as the error when there is
                    // one, else a fixed message; the other requests below do the same.
                    callback.onResult(false, null, data != null ? data : "HTTPS request failure");        // 失败
                }
            }
        });

        // The client header is time, an underscore, then the sign of "none" + version + name +
        // time. For time 12345 the header is "12345_" followed by five digest characters.
        long now = DateUtils.currentTimeMillis();
        String time = String.valueOf(now);
        String sign = buildSign("none"+version+name+time);
        String clientSign = time + "_" + sign;
        httpsRequest.addHeader("client", clientSign);

        // Only version goes through URLEncoder, in its one-argument form, which uses the platform
        // default charset; name is appended unencoded.
        httpsRequest.body = "c=d&m=none&r=" + URLEncoder.encode(version) + "&appid=YOUR_APP_ID&f=" + name;

        httpsRequest.execute(new String[] {url});
    }

    /**
     * Replaces the cached remote list for one type and brand. Each entry needs the keys read
     * below, with Strings and Gson Doubles as fetchRemotes delivers them. A missing numeric key or
     * another value type throws, is caught, and turns into false.
     */
    private synchronized boolean saveRemotes(String name, int type, int brandId, List<Map> remotes) {
        if (!database.isOpen()) return false;

        try {
            String tableName = "R_" + name + "_" + type + "_" + brandId;
            // The column names match the keys loadRemotes reads back; id is the rowid and is left
            // to SQLite.
            String sql = "create table if not exists " + tableName + " (id integer primary key, rid text, v integer, name text, t integer, be_rmodel text, rmodel text, rdesc text, order_no integer, zip integer, rc_command text);";
            database.execSQL(sql);

            // Clearing first makes each save a full replace. No transaction wraps the loop, so
            // rows inserted before a failure stay in the table.
            database.delete(tableName, null, null);

            long ret = 0;
            for (int i=0;i<remotes.size();i++) {
                Map _brand = remotes.get(i);
                ContentValues values = new ContentValues();
                values.put("rid", (String) _brand.get("rid"));
                values.put("v", ((Double) _brand.get("v")).intValue());
                values.put("name", (String) _brand.get("name"));
                values.put("t", ((Double) _brand.get("t")).intValue());
                values.put("be_rmodel", (String) _brand.get("be_rmodel"));
                values.put("rmodel", (String) _brand.get("rmodel"));
                values.put("rdesc", (String) _brand.get("rdesc"));
                values.put("order_no", ((Double) _brand.get("order_no")).intValue());
                values.put("zip", ((Double) _brand.get("zip")).intValue());
                values.put("rc_command", (String) _brand.get("rc_command"));

                ret = database.insert(tableName, null, values);
                // insert reports an error as -1; the loop stops there and the method returns
                // false. An empty list inserts nothing, leaves ret at 0 and returns true, saving
                // an empty table that the loader later treats as a miss.
                if (ret == -1) break;
            }

            return ret != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same replace pattern as saveRemotes, for B_<name>_<type>, storing bid, name and common. bid
     * and common must arrive as Gson Doubles.
     */
    private synchronized boolean saveBrands(String name, int type, List<Map> brands) {
        if (!database.isOpen()) return false;

        try {
            String tableName = "B_" + name + "_" + type;
            String sql = "create table if not exists " + tableName + " (id integer primary key, bid integer, name text, common integer);";
            database.execSQL(sql);

            database.delete(tableName, null, null);

            long ret = 0;
            for (int i=0;i<brands.size();i++) {
                Map _brand = brands.get(i);
                ContentValues values = new ContentValues();
                values.put("bid", ((Double) _brand.get("bid")).intValue());
                values.put("name", (String) _brand.get("name"));
                values.put("common", ((Double) _brand.get("common")).intValue());

                ret = database.insert(tableName, null, values);
                if (ret == -1) break;
            }

            return ret != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores one device as a single row of D_<name>_<version>, using map keys as column names.
     * String values are stored as text, and Double or Integer values are truncated to int. Other
     * values, such as booleans, nulls or nested objects, are left out, and a key with no matching
     * column makes insert fail and the method return false.
     */
    private synchronized boolean saveDevice(String name, String version, Map device) {
        if (!database.isOpen()) return false;

        try {
            String tableName = "D_" + name + "_" + version;
            String sql = "create table if not exists " + tableName + " (id integer primary key, rid text, v integer, codeset integer, name text, t integer, be_rmodel text, rmodel text, rdesc text, zip integer, rc_command text, _o text, _z text);";
            database.execSQL(sql);

            database.delete(tableName, null, null);

            ContentValues values = new ContentValues();
            Set set = device.entrySet();
            for (Object obj : set) {
                Map.Entry entry = (Map.Entry) obj;
                Object value = entry.getValue();
                if (value instanceof String) {
                    values.put((String) entry.getKey(), (String) entry.getValue());
                } else if (value instanceof Double) {
                    // Gson reads every JSON number as a Double, so 12.0 is stored as 12 in an
                    // integer column.
                    values.put((String) entry.getKey(), ((Double) entry.getValue()).intValue());
                } else if (value instanceof Integer) {
                    values.put((String) entry.getKey(), ((Integer) entry.getValue()).intValue());
                }
            }

            long ret = database.insert(tableName, null, values);
            return ret != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Replaces T_<name> with the fetched types. Unlike the other saves it has no try block, so a
     * missing t or a non-Double value throws out of this method.
     */
    private synchronized boolean saveTypes(String name, List<Map> types) {
        if (!database.isOpen()) return false;

        String tableName = "T_" + name;
        String sql = "create table if not exists " + tableName + " (id integer primary key, t text, name text, time long)";
        database.execSQL(sql);

        database.delete(tableName, null, null);

        long ret = 0;
        // Taken once before the loop so all rows share the same time, which loadTypeList later
        // ages from the first row.
        long now = DateUtils.currentTimeMillis();
        for (int i=0;i<types.size();i++) {
            Map type = types.get(i);
            ContentValues values = new ContentValues();
            values.put("t", ((Double) type.get("t")).intValue());
            values.put("name", (String) type.get("name"));
            values.put("time", now);

            ret = database.insert(tableName, null, values);
            if (ret == -1) break;
        }

        return ret != -1;
    }

    // 取摘要中第 1、3、7、15、31 个字符作为签名
    private String buildSign(String m_s) {
        StringBuffer sb = new StringBuffer();
        String sign = CommonUtils.md5(m_s);
        for (int i=0;i<5;i++) {
            // The shift gives indices 1, 3, 7, 15 and 31: i = 0 yields (2 << 0) - 1 = 1 and i = 4
            // yields (2 << 4) - 1 = 31. The digest string therefore needs at least 32 characters,
            // or charAt throws.
            char c = sign.charAt((2<<i)-1);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Requests the remote list for a type and brand (c=l). A code other than 200 fails with the
     * server's error text. The rs entries are copied into LinkedTreeMaps with rc_command turned
     * into JSON text, as in fetchRemote, so saveRemotes can store it as a String.
     */
    private void fetchRemotes(int type, int brandId, String name, Callback callback) {
        HttpsRequest httpsRequest = new HttpsRequest("POST", new HttpsRequest.HttpsCallback() {
            @Override
            public void onResult(boolean success, String data) {
                if (callback == null) return ;
                if (success && data != null) {
                    Gson gson = new Gson();
                    try {
                        Map<String, Object> info = gson.fromJson(data, new TypeToken<Map<String, Object>>(){}.getType());
                        Object _code = info.get("code");
                        // A missing code counts as success. A code that is present must be a JSON
                        // number, since any other type fails the Double cast and ends as Invalid
                        // response.
                        if (_code != null && ((Double) _code).intValue() != 200) {
                            String msg = (String) info.get("error");
                            callback.onResult(false, null, msg);
                            return ;
                        }
                        List<Map> data1 = new ArrayList<>();
                        // sm is the entry count the reply claims: for sm = 12 and an rs of 10
                        // entries the callback gets Incomplete response. A missing sm or rs throws
                        // and ends as Invalid response.
                        int sm = ((Double) info.get("sm")).intValue();
                        List<Map> rs = (List<Map>) info.get("rs");
                        for (int i=0;i<rs.size();i++) {
                            Map info1 = new LinkedTreeMap();
                            Set set = rs.get(i).entrySet();
                            for (Object entry : set) {
                                Map.Entry _entry = (Map.Entry) entry;
                                String key = (String) _entry.getKey();
                                if (key.equals("rc_command")) {
                                    String rc_command = gson.toJson(_entry.getValue());
                                    info1.put(_entry.getKey(), rc_command);
                                } else {
                                    info1.put(_entry.getKey(), _entry.getValue());
                                }
                            }
                            data1.add(info1);
                        }

                        // The callback succeeds only when at least sm entries arrived. If fewer
                        // arrived, or any step above throws, the callback reports a failure.
                        if (data1.size() >= sm) {
                            callback.onResult(true, data1, null);
                        } else {
                            callback.onResult(false, null, "Incomplete response");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(false, null, "Invalid response");
                    }
                } else {
                    callback.onResult(false, null, data != null ? data : "HTTPS request failure");        // 失败
                }
            }
        });

        long now = DateUtils.currentTimeMillis();
        String time = String.valueOf(now);
        // The signed text is "none", brandId, type, name and time joined without separators in
        // that order, and the body carries the same values.
        String sign = buildSign("none"+brandId+type+name+time);

        String clientSign = time + "_" + sign;

        httpsRequest.body = "c=l&m=none&bid=" + brandId + "&t=" + type + "&appid=YOUR_APP_ID&f=" + name;
        httpsRequest.addHeader("client", clientSign);
        httpsRequest.execute(new String[] {url});
    }

    /**
     * Requests the brand list for one type (c=f), with the same code and sm checks as
     * fetchRemotes. The rs entries are passed on as Gson parsed them, with numbers still Doubles,
     * which is what saveBrands casts.
     */
    private void fetchBrands(int type, String name, Callback callback) {
        HttpsRequest httpsRequest = new HttpsRequest("POST", new HttpsRequest.HttpsCallback() {
            @Override
            public void onResult(boolean success, String data) {
                if (callback == null) return ;
                if (success && data != null) {
                    Gson gson = new Gson();
                    try {
                        Map<String, Object> info = gson.fromJson(data, new TypeToken<Map<String, Object>>(){}.getType());
                        Object _code = info.get("code");
                        if (_code != null && ((Double) _code).intValue() != 200) {
                            String msg = (String) info.get("error");
                            callback.onResult(false, null, msg);
                            return ;
                        }
                        List<Map> remotes = new ArrayList<>();
                        int sm = ((Double) info.get("sm")).intValue();
                        List<Map> rs = (List<Map>) info.get("rs");
                        for (int i=0;i<rs.size();i++) {
                            remotes.add(rs.get(i));
                        }

                        if (remotes.size() >= sm) {
                            callback.onResult(true, remotes, null);
                        } else {
                            callback.onResult(false, null, "Incomplete response");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(false, null, "Invalid response");
                    }
                } else {
                    callback.onResult(false, null, data != null ? data : "HTTPS request failure");        // 失败
                }
            }
        });

        long now = DateUtils.currentTimeMillis();
        String time = String.valueOf(now);
        String sign = buildSign("none"+type+name+time);

        String clientSign = time + "_" + sign;

        httpsRequest.body = "c=f&m=none&t=" + type + "&appid=YOUR_APP_ID&f=" + name;
        httpsRequest.addHeader("client", clientSign);
        httpsRequest.execute(new String[] {url});
    }

    /**
     * Requests the type list (c=t) with the same code and sm checks. The entries reach saveTypes
     * unchanged through getTypes.
     */
    private void fetchTypes(String name, Callback callback) {
        HttpsRequest httpsRequest = new HttpsRequest("POST", new HttpsRequest.HttpsCallback() {
            @Override
            public void onResult(boolean success, String data) {
                if (callback == null) return ;
                if (success && data != null) {
                    Gson gson = new Gson();
                    try {
                        Map<String, Object> info = gson.fromJson(data, new TypeToken<Map<String, Object>>(){}.getType());
                        Object _code = info.get("code");
                        if (_code != null && ((Double) _code).intValue() != 200) {
                            String msg = (String) info.get("error");
                            callback.onResult(false, null, msg);
                            return ;
                        }
                        List<Map> types = new ArrayList<>();
                        int sm = ((Double) info.get("sm")).intValue();
                        List<Map> rs = (List<Map>) info.get("rs");
                        for (int i=0;i<rs.size();i++) {
                            types.add(rs.get(i));
                        }

                        if (types.size() >= sm) {
                            callback.onResult(true, types, null);
                        } else {
                            callback.onResult(false, null, "Incomplete response");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(false, null, "Invalid response");
                    }
                } else {
                    callback.onResult(false, null, data != null ? data : "HTTPS request failure");        // 失败
                }
            }

        });

        long now = DateUtils.currentTimeMillis();
        String time = String.valueOf(now);
        String sign = buildSign("none"+name+time);

        String clientSign = time + "_" + sign;

        httpsRequest.body = "c=t&m=none&appid=YOUR_APP_ID&f=" + name;
        httpsRequest.addHeader("client", clientSign);
        httpsRequest.execute(new String[] {url});
    }

    /**
     * When loadRemotes returns rows, the callback runs before this method returns. Otherwise the
     * method fetches, saves the list and then forwards it. The save result is not checked, so the
     * caller gets the fetched list even if storing it failed.
     */
    public void getRemotes(final int type, final int brandId, final String name, final Callback callback) {
        List<Map> fromCache = loadRemotes(name, type, brandId);
        if (fromCache == null || fromCache.size() == 0) {
            fetchRemotes(type, brandId, name, new Callback() {
                @Override
                public void onResult(boolean success, Object data, String error) {
                    if (success && data != null) {
                        saveRemotes(name, type, brandId, (List<Map>) data);
                        if (callback != null) callback.onResult(true, data, error);
                    } else {
                        if (callback != null) callback.onResult(false, null, error);
                    }
                }
            });
        } else {
            if (callback != null) callback.onResult(true, fromCache, null);
        }
    }

    /**
     * Same cache-then-fetch flow as getRemotes, for B_<name>_<type>. An empty cached list also
     * counts as a miss, so a type with no brands is requested every time.
     */
    public void getBrands(final int type, final String name, final Callback callback) {
        List<Map> fromCache = loadBrands(name, type);
        if (fromCache == null || fromCache.size() == 0) {
            fetchBrands(type, name, new Callback() {
                @Override
                public void onResult(boolean success, Object data, String error) {
                    if (success && data != null) {
                        saveBrands(name, type, (List<Map>) data);
                        if (callback != null) callback.onResult(true, data, error);
                    } else {
                        if (callback != null) callback.onResult(false, null, error);
                    }
                }
            });
        } else {
            if (callback != null) callback.onResult(true, fromCache, null);
        }
    }

    /**
     * Sends a registration request (c=r) with version as f, signing "none" + version + time.
     * Success needs ret_code 1, and the callback then gets null data with the server's ret_msg in
     * the error slot. Other ret_code values fail with that same message.
     */
    public void registerDevice(String version, Callback callback) {
        HttpsRequest httpsRequest = new HttpsRequest("POST", new HttpsRequest.HttpsCallback() {
            @Override
            public void onResult(boolean success, String data) {
                if (callback == null) return ;
                // The raw reply, or "null", is logged before any check, and only when a callback
                // was given.
                FileLogger.log("InfraredDataManager", "registerDevice" + data);
                if (success && data != null) {
                    Gson gson = new Gson();
                    try {
                        // Values are read as strings, so code and ret_code are parsed with
                        // Integer.valueOf. A non-numeric code or a nested JSON value throws and
                        // ends as Invalid response.
                        Map<String, String> info = gson.fromJson(data, new TypeToken<Map<String, String>>(){}.getType());
                        String code = info.get("code");
                        if (code != null) {
                            int _code = Integer.valueOf(code);
                            if (_code != 200) {
                                String _error = info.get("error");
                                callback.onResult(false, null, _error);        // 失败
                                return ;
                            }
                        }

                        String ret_code = info.get("ret_code");
                        // A missing or non-numeric ret_code throws here, and the callback then
                        // reports a failure.
                        int _ret_code = Integer.valueOf(ret_code);
                        if (_ret_code == 1) {
                            String _ret_msg = info.get("ret_msg");
                            callback.onResult(true, null, _ret_msg);        // 成功
                        } else {
                            String retMsg = info.get("ret_msg");
                            callback.onResult(false, null, retMsg);        // 失败
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(false, null, "Invalid response");
                    }
                } else {
                    callback.onResult(false, null, data != null ? data : "HTTPS request failure");        // 失败
                }
            }
        });

        long now = DateUtils.currentTimeMillis();
        String time = String.valueOf(now);
        String sign = buildSign("none"+version+time);

        String clientSign = time + "_" + sign;

        httpsRequest.body = "c=r&m=none&appid=YOUR_APP_ID&f=" + version;
        httpsRequest.addHeader("client", clientSign);
        httpsRequest.execute(new String[] {url});
    }

    /**
     * Looks up one device in D_<name>_<version>. On a miss it calls fetchRemote with type as the
     * request's version field, so version only selects the cache table. The fetched map is saved
     * and passed on with its numbers still Doubles.
     */
    public void getDevice(String type, final String name, final String version, final Callback callback) {
        Map fromCache = loadDevice(name, version);
        if (fromCache == null || fromCache.size() == 0) {
            fetchRemote(type, name, new Callback() {
                @Override
                public void onResult(boolean success, Object data, String error) {
                    if (success && data != null) {
                        saveDevice(name, version, (Map) data);
                        if (callback != null) callback.onResult(true, data, null);
                    } else {
                        if (callback != null) callback.onResult(false, null, error);
                    }
                }
            });
        } else {
            if (callback != null) callback.onResult(true, fromCache, null);
        }
    }

    /**
     * Requests an activation code for mid (c=ac), signing "none" + mid + time. Parsing matches
     * registerDevice, except that on ret_code 1 the ret_msg text is returned as data rather than
     * in the error slot.
     */
    public void getActivationCode(String mid, Callback callback) {
        HttpsRequest httpsRequest = new HttpsRequest("POST", new HttpsRequest.HttpsCallback() {
            @Override
            public void onResult(boolean success, String data) {
                if (callback == null) return ;
                FileLogger.log("InfraredDataManager", "getActivationCode" + data);
                if (success && data != null) {
                    Gson gson = new Gson();
                    try {
                        Map<String, String> info = gson.fromJson(data, new TypeToken<Map<String, String>>(){}.getType());
                        String code = info.get("code");
                        if (code != null) {
                            int _code = Integer.valueOf(code);
                            if (_code != 200) {
                                String _error = info.get("error");
                                callback.onResult(false, null, _error);        // 失败
                                return ;
                            }
                        }

                        String ret_code = info.get("ret_code");
                        int _ret_code = Integer.valueOf(ret_code);
                        if (_ret_code == 1) {
                            String ret_msg = info.get("ret_msg");
                            callback.onResult(true, ret_msg, null);        // 成功
                        } else {
                            String retMsg = info.get("ret_msg");
                            callback.onResult(false, null, retMsg);        // 失败
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(false, null, "Invalid response");
                    }
                } else {
                    callback.onResult(false, null, data != null ? data : "HTTPS request failure");        // 失败
                }
            }
        });

        long now = DateUtils.currentTimeMillis();
        String time = String.valueOf(now);
        String sign = buildSign("none"+mid+time);

        String clientSign = time + "_" + sign;

        httpsRequest.body = "c=ac&m=none&appid=YOUR_APP_ID&f=" + mid;
        httpsRequest.addHeader("client", clientSign);
        httpsRequest.execute(new String[] {url});
    }

    /**
     * Entry point of the cache: its loadTypeList call is what sets cacheState. It has to run
     * before getBrands, getRemotes or getDevice if those are to be served from the database.
     */
    public void getTypes(final String name, final Callback callback) {
        List<Map> fromCache = loadTypeList(name);
        if (fromCache == null || fromCache.size() == 0) {
            fetchTypes(name, new Callback() {
                @Override
                public void onResult(boolean success, Object data, String error) {
                    if (success && data != null) {
                        // If saveTypes throws, the exception goes back into fetchTypes's try
                        // block. Its catch calls this callback again with Invalid response, so the
                        // caller sees only the failure.
                        saveTypes(name, (List<Map>) data);
                        // A list saved just now is fresh, so the other lists may come from the
                        // cache again.
                        if (cacheState == 0) cacheState = 1;
                        if (callback != null) callback.onResult(true, data, null);
                    } else {
                        if (callback != null) callback.onResult(false, null, error);
                    }
                }
            });
        } else {
            if (callback != null) callback.onResult(true, fromCache, null);
        }
    }
}
