/*
 * Process-wide holder of the entered password, compared against a real and a fake password kept in
 * the PWDDataSource store. setPassword changes only the in-memory value used for encryption and
 * comparison; updatePWD writes the store, and queryPWD classifies the held value as REAL, FAKE or
 * WRONG.
 */
package com.selvarix.timelinealbum.logic.encryption;

import android.app.Activity;

import com.selvarix.timelinealbum.logic.encryption.sqlite.PWDDataSource;

public class PasswordManager {

    /**
     * Created eagerly at class load; the password field keeps its built-in default until
     * setPassword is called.
     */
    private static PasswordManager instance = new PasswordManager();

    public static PasswordManager getInstance() {
        return instance;
    }

    public PasswordManager setPassword(Activity activity, String password) {
        this.password = password;
        return this;
    }

    public String getPassword(Activity activity) {
        return password;
    }

    //default password
    private String password = "123456";

    /**
     * 更新密码与伪密码
     */
    public void updatePWD(Activity activity, String realPWD, String fakePWD) {
        //数据库查询密码信息
        PWDDataSource pwdDataSource = new PWDDataSource(activity);
        String[] pwd = pwdDataSource.query();
        // With no stored row both passwords start empty; a null argument keeps the existing value,
        // so passing null as fakePWD changes only the real password.
        if (pwd == null) pwd = new String[]{"", ""};//init
        pwdDataSource.updatePWD(realPWD == null ? pwd[0] : realPWD, fakePWD == null ? pwd[1] : fakePWD);
    }

    /**
     * 查询密码状态
     */
    public PWState queryPWD(Activity activity) {
        //数据库查询密码信息
        PWDDataSource pwdDataSource = new PWDDataSource(activity);
        String[] pwd = pwdDataSource.query();
        if (pwd == null) pwd = new String[]{"", ""};//init
        // The real password is tested first, so if real and fake are equal the result is REAL;
        // with nothing stored, only an empty held password matches.
        return pwd[0].equals(getPassword(activity)) ? PWState.REAL : pwd[1].equals(getPassword(activity)) ? PWState.FAKE : PWState.WRONG;
    }

    public String getRealPWD(Activity activity) {
        //数据库查询密码信息
        PWDDataSource pwdDataSource = new PWDDataSource(activity);
        String[] pwd = pwdDataSource.query();
        if (pwd == null) pwd = new String[]{"", ""};//init
        return pwd[0];
    }
}
