package uk.dorratra.copyminder;

import com.belteza.api.Api;

/**
 * This class provides access to the CopyMinder system through its native
 * library, which is loaded when the class is initialised.
 */
public class CopyMinder {
  /**
   * The feature flags are single bits, so they can be combined with OR. For example,
   * FORCE_WEB_ACCESS | NO_EXPIRY_CHECK gives 5.
   */
  public static final int FORCE_WEB_ACCESS = 1;
  public static final int NO_EXEC_CHECK = 2;
  public static final int NO_EXPIRY_CHECK = 4;
  public static final int NO_NEW_NET_USER = 8;
  /**
   * This is a mode value for sdaRead and sdaWrite, not a feature flag. It shares the value 1 with
   * FORCE_WEB_ACCESS.
   */
  public static final int GET_SDA_SIZE = 1;

  /**
   * These lengths are only the starting capacity of the StringBuffers the native calls fill in. A
   * StringBuffer can still grow past them.
   */
  private static final int MAX_DID_LEN = 6;
  private static final int MAX_PRODCODE_LEN = 16;
  private static final int MAX_PRODKEY_LEN = 29;
  private static final int MAX_EXTERR_LEN = 31;

  /**
   * Throwing here blocks instances created by reflection as well as direct ones.
   */
  private CopyMinder() {
    throw new AssertionError("Class CopyMinder cannot be instantiated.");
  }

  static {
    // Pick the native library by JVM bitness; point servers use their own library.
    String s = is64Bit() ? "ds64" : "CMJava";
    // The point-server library replaces the bitness choice whenever Api reports a point server.
    if (Api.isPointServer()) {
      s = "ps64";
    }
    try {
      // The library name is mapped to the platform form, such as ds64.dll or libds64.so, and
      // searched for on java.library.path.
      System.loadLibrary(s);
    } catch (UnsatisfiedLinkError ex) {
      System.out.println("Error loading library " + s);
      // Exiting stops the whole JVM, so a missing library ends the application instead of
      // surfacing as an exception at a later call.
      System.exit(1);
    }
  }

  //***********************
  // JNI Library functions
  //***********************
  private static native int CMCheckProtection(int features);

  private static native int CMCheckProtectionAlg1(int features,
      int[] expires);

  private static native int CMCheckProtectionWithAlgorithm(int features,
      int alg,
      int[] expires);

  private static native int CMGetDid(StringBuffer did);

  private static native int CMGetProductCode(StringBuffer pc);

  private static native int CMGetProductKey(StringBuffer pk);

  private static native int CMGetFeatures();

  private static native int CMGetLocalExecsLeft();

  private static native int CMGetWebExecsLeft();

  private static native int CMGetMaxNetUsers();

  private static native int CMGetNetworkUserID();

  private static native int CMGetNetworkUser64BitID();

  private static native int CMGetExpiryDate();

  private static native int CMGetLastSuccess();

  private static native int CMGetNextWebAccess();

  private static native int CMSDARead(byte[] index,
      int len,
      int val,
      int mode);

  private static native int CMSDAWrite(byte[] index,
      int len,
      int val,
      int mode);

  private static native int CMIsItTrial();

  private static native int CMEndNetworkUser();

  private static native int CMEndNetworkUserID(int id);

  /**
   * Java picks between this and the int overload from the static type of the argument. An int
   * passed to endNetworkUserID(long) still reaches this one.
   */
  private static native int CMEndNetworkUserID(long id);

  private static native int CMGetExtendedError(StringBuffer buf);

  /**
   * All calls share this single static value, so the last call made from any thread wins.
   */
  private static int error = 0;

  /**
   * Vendor properties are tried in order: the HotSpot data-model property first, then the IBM bit
   * mode, then a "_64" marker in the VM version. If none are present, the JVM is treated as
   * 32-bit.
   */
  private static boolean is64Bit() {
    String data = System.getProperty("sun.arch.data.model");
    if (data != null) {
      return "64".equals(data);
    } else {
      data = System.getProperty("com.ibm.vm.bitmode");
      if (data != null) {
        return "64".equals(data);
      } else {
        data = System.getProperty("java.vm.version");
        return data != null && data.contains("_64");
      }
    }
  }

  /**
   * Returns the last error code returned by CopyMinder.
   */
  public static int getLastError() {
    return error;
  }

  //************
  // Functions
  //************

  /**
   * Checks a protection code against the installation. The code parameter
   * should be a value that identifies the particular licence being checked,
   * normally a feature code. The result of the native call is stored as the
   * last error and returned.
   *
   * @param code One or more features to be checked.
   * @return The result of the native check.
   */
  public static int checkProtection(int code) {
    // The assignment records the result as the last error and also returns it.
    return (error = CMCheckProtection(code));
  }

  private static int tempInt = 0;

  /**
   * Performs a checkProtection() with the specified algorithm, also returning
   * the expiry date. alg is the algorithm to use - 0 is the default and 1 is
   * the algorithm with expires parameter.
   * <br>
   * The expires parameter is only valid for algorithm 1.
   *
   * @param code One or more features to be checked.
   * @param alg The algorithm to use, 0 or 1.
   * @param expires Upon return contains the expiry date in Unix format.
   * @return The number of executions remaining.
   */
  public static int checkProtectionWithAlgorithm(int code,
      int alg,
      int[] expires) {
    tempInt = 0;
    error = CMCheckProtectionWithAlgorithm(code, alg, expires);
    return (tempInt);
  }

  /**
   * Returns the Did of the current installation or an empty string if no Did
   * has been set.
   *
   * @return The current Did (Distributor ID).
   */
  public static String getDid() {
    StringBuffer buffer = new StringBuffer(MAX_DID_LEN);
    error = CMGetDid(buffer);
    return buffer.toString();
  }

  /**
   * Returns the product code present in the DK100 file. An empty string is
   * returned if the product code is not present.
   *
   * @return The product code as a string.
   */
  public static String getProductCode() {
    StringBuffer buffer = new StringBuffer(MAX_PRODCODE_LEN);
    error = CMGetProductCode(buffer);
    return buffer.toString();
  }

  /**
   * Returns the product key present in a web DK100 file.
   *
   * @return The product key as a string.
   */
  public static String getProductKey() {
    StringBuffer buffer = new StringBuffer(MAX_PRODKEY_LEN);
    error = CMGetProductKey(buffer);
    return buffer.toString();
  }

  /**
   * Returns the features supported by the protection provider.
   *
   * @return The value of the feature mask.
   */
  public static int getFeatures() {
    tempInt = 0;
    error = CMGetFeatures();
    return (tempInt);
  }

  /**
   * Returns the number of local executions remaining for a DK100 installation.
   *
   * @return The number of local executions remaining.
   */
  public static int getLocalExecsLeft() {
    tempInt = 0;
    error = CMGetLocalExecsLeft();
    return (tempInt);
  }

  /**
   * Returns the number of web executions remaining for a DK100 installation.
   *
   * @return The number of web executions remaining.
   */
  public static int getWebExecsLeft() {
    tempInt = 0;
    error = CMGetWebExecsLeft();
    return (tempInt);
  }

  /**
   * Returns the maximum number of concurrent network users for a particular
   * DK100 installation.
   *
   * @return The maximum number of network users.
   */
  public static int getMaxNetUsers() {
    tempInt = 0;
    error = CMGetMaxNetUsers();
    return (tempInt);
  }

  /**
   * Returns the ID of the last network user accessed in the previous status
   * check. This is a 64-bit value returned as a Java 'long' type.
   *
   * @return The last network user ID.
   */
  public static long getLastNetworkUserID() {
    tempLong = 0;
    error = CMGetNetworkUser64BitID();
    return (tempLong);
  }

  /**
   * Returns the time of expiry of the protection code in milliseconds of
   * UNIX time, or -1 if it will not expire.
   *
   * @return The time of licence expiry or -1.
   */
  public static long getExpiryDate() {
    tempInt = 0;
    error = CMGetExpiryDate();
    // Widening to long before scaling keeps the multiply from overflowing int. For example, 60
    // seconds becomes 60000 ms.
    long expires = tempInt;
    // -1 means the licence never expires, so it is returned as is and not scaled to -1000.
    if (expires != -1) {
      expires *= 1000;
    }
    return (expires);
  }

  /**
   * Returns the time of the last successful web access in milliseconds of
   * UNIX time, or zero if none.
   *
   * @return The time of the last web access.
   */
  public static long getLastSuccess() {
    tempInt = 0;
    error = CMGetLastSuccess();
    // The cast comes before the multiply. Done in int, any value above about 2147483 seconds would
    // overflow.
    return (((long)(tempInt)) * 1000);
  }

  /**
   * Returns the time, in milliseconds of UNIX time, before which a web or
   * server access will not be made. A return value of zero means that web
   * accesses can be made immediately.
   *
   * @return The time of the next available web access.
   */
  public static long getNextWebAccess() {
    tempInt = 0;
    error = CMGetNextWebAccess();
    return (((long)(tempInt)) * 1000);
  }

  /**
   * Reads from the secure data array (SDA).
   * <p>
   * If mode is set equal to the constant GET_SDA_SIZE then instead of reading
   * from the SDA the size of the SDA is returned in the return value.
   *
   * @param data A byte array to read data into.
   * @param index The index into the SDA.
   * @param len the number of bytes to read.
   * @param mode The access mode using the constants defined in this class.
   * @return The actual number of bytes read.
   */
  public static int sdaRead(byte[] data,
      int index,
      int len,
      int mode) {
    tempInt = 0;
    error = CMSDARead(data, index, len, mode);
    return (tempInt);
  }

  /**
   * Writes to the secure data array (SDA).
   * <p>
   * If mode is set equal to the constant GET_SDA_SIZE then the size of the
   * SDA is returned, all other parameters are ignored.
   *
   * @param data A byte array to read data from.
   * @param index The index into the SDA.
   * @param len the number of bytes to write.
   * @param mode The access mode using the constants defined in this class.
   * @return the actual number of bytes written.
   */
  public static int sdaWrite(byte[] data,
      int index,
      int len,
      int mode) {
    tempInt = 0;
    error = CMSDAWrite(data, index, len, mode);
    return (tempInt);
  }

  /**
   * Returns true if the licence that was used is a trial licence.
   *
   * @return True if the licence is a trial licence.
   */
  public static boolean isItTrial() {
    tempInt = 0;
    error = CMIsItTrial();
    return ((tempInt != 0));
  }

  /**
   * Decrements the number of network users allocated to the last ID via a call
   * to checkProtection() allowing it to be re-used on another workstation.
   *
   * @return Error code
   */
  public static int endNetworkUser() {
    // This uses the ID from the most recent checkProtection call. To release a specific user, call
    // endNetworkUserID instead.
    return (error = CMEndNetworkUser());
  }

  /**
   * Decrements the number of network users allocated by a previous call to
   * checkProtection() allowing it to be re-used on another workstation. The
   * value should be that returned by the last call to getLastNetworkUserID().
   *
   * @param id The network user to end
   * @return Error code
   */
  public static int endNetworkUserID(long id) {
    return (error = CMEndNetworkUserID(id));
  }

  /**
   * Returns extended error information for the current function call.
   *
   * @return The string of the extended error message.
   */
  public static String getExtendedError() {
    // The text describes the most recent CopyMinder call, so read it before making another call.
    StringBuffer buffer = new StringBuffer(MAX_EXTERR_LEN);
    error = CMGetExtendedError(buffer);
    return buffer.toString();
  }

  private static long tempLong = 0L;

  /**
   * Performs a checkProtection() with Algorithm 1, also returning the expiry
   * date.
   *
   * @param code One or more features to be checked.
   * @param expires Upon return contains the expiry date in UNIX format.
   * @return The number of executions remaining.
   */
  public static int checkProtectionAlg1(int code,
      int[] expires) {
    tempInt = 0;
    error = CMCheckProtectionAlg1(code, expires);
    return (tempInt);
  }

  /**
   * Returns the ID of the last network user accessed in the previous status
   * check.
   *
   * @return The network user id.
   */
  public static int getNetworkUserID() {
    tempInt = 0;
    error = CMGetNetworkUserID();
    return (tempInt);
  }

  /**
   * Decrements the number of network users allocated to the ID via a call to
   * checkProtection() allowing it to be re-used on another workstation.
   *
   * @param id The Network user id to remove.
   * @return Error code.
   */
  public static int endNetworkUserID(int id) {
    return (error = CMEndNetworkUserID(id));
  }

}
