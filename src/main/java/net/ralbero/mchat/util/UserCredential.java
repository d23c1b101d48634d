package net.ralbero.mchat.util;

public class UserCredential {
    /**
     * @param userName Имя пользователя
     * @return имя пользователя без изменений
     */
    public static String identity(String userName){
        return userName;
    }

}
