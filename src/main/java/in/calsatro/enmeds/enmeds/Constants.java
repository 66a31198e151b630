/*
 * Holds the server base address that every request URL in these files starts with, plus an email
 * key name.
 */
package in.calsatro.enmeds.enmeds;

public class Constants {
  public static  String SERVER_URL = "https://203.0.113.10";
    public static String EMAIL_ID = "emailId";

}
