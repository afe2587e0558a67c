import javax.microedition.lcdui.Canvas;

/**
 * A container class with general purpose methods which can be used by MIDlets which use Canvas.<br>
 * Besides the native key codes for directional keys, a set of character key codes is accepted as well.<br>
 *
 */
public final class KeyMap {
  /**
   * Native directional key codes
   * @see #initKeyCodes
   *
   */
  private static int upKeyCode;
  private static int downKeyCode;
  private static int leftKeyCode;
  private static int rightKeyCode;
  private static int fireKeyCode;
  /**
   * Left soft key code
   * @see #initKeyCodes
   *
   */
  private static int leftSoftKeyCode = 1000;
  /**
   * Right soft key code
   * @see #initKeyCodes
   *
   */
  private static int rightSoftKeyCode = 2000;
  /**
   * Bitwise key states. Returned from #pressKey and #releaseKey
   *
   */
  public static int keyState;

  /**
   * Initialize the key codes which are used internally.
   * @param canvas A canvas instance, cannot be null
   */
  public static void initKeyCodes(Canvas canvas) {
    // Only the null check uses the canvas; the codes below are fixed values. Until this runs, the
    // directional codes stay 0 and the soft keys stay 1000 and 2000.
    if (canvas == null) {
      throw new IllegalArgumentException("n");
    }
    leftSoftKeyCode = -6;
    rightSoftKeyCode = -7;
    upKeyCode = -1;
    downKeyCode = -2;
    leftKeyCode = -3;
    rightKeyCode = -4;
    fireKeyCode = -5;
  }

  /**
   * Checks whether key code is one of the directional key codes of up key
   * @param keyCode A key code
   */
  public static final boolean isUpKey(int keyCode) {
    // A zero code is rejected first, so before initKeyCodes it cannot match the directional fields
    // that are still 0. The same guard appears in every is*Key method.
    if (keyCode == 0) {
      return false;
    } else if (keyCode == upKeyCode || keyCode == 'w' || keyCode == 't' || keyCode == 105 || keyCode == 116 ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether key code is one of the directional key codes of down key
   * @param keyCode A key code
   */
  public static final boolean isDownKey(int keyCode) {
    if (keyCode == 0) {
      return false;
    } else if (keyCode == downKeyCode || keyCode == 'x' || keyCode == 'b' || keyCode == 246 || keyCode == 98 ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether key code is one of the directional key codes of left key
   * @param keyCode A key code
   */
  public static final boolean isLeftKey(int keyCode) {
    if (keyCode == 0) {
      return false;
    } else if (keyCode == leftKeyCode || keyCode == 'a' || keyCode == 'f' || keyCode == 106 || keyCode == 102 || keyCode == '#') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether key code is one of the directional key codes of right key
   * @param keyCode A key code
   */
  public static final boolean isRightKey(int keyCode) {
    if (keyCode == 0) {
      return false;
    } else if (keyCode == rightKeyCode || keyCode == 'd' || keyCode == 'h' || keyCode == 108 || keyCode == 104) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether key code is one of the directional key codes of fire key
   * @param keyCode A key code
   */
  public static final boolean isFireKey(int keyCode) {
    if (keyCode == 0) {
      return false;
    } else if (keyCode == fireKeyCode || keyCode == ' ' || keyCode == '\n' || keyCode == 's' || keyCode == 'g' || keyCode == 107 || keyCode == 103 ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether key code is the native key code for left soft key
   * @param keyCode A key code
   */
  public static final boolean isLeftSoftKey(int keyCode) {
    if (keyCode == 0) {
      return false;
    } else if (keyCode == leftSoftKeyCode) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether key code is the native key code for right soft key
   * @param keyCode A key code
   */
  public static final boolean isRightSoftKey(int keyCode) {
    if (keyCode == 0) {
      return false;
    } else if (keyCode == rightSoftKeyCode) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Obtain the key code of the left soft key
   *
   */
  public static final int getLeftSoftKey() {
    return leftSoftKeyCode;
  }

  /**
   * Obtain the key code of the right soft key
   *
   */
  public static final int getRightSoftKey() {
    return rightSoftKeyCode;
  }

  /**
   * Sets the state bits of a pressed key
   * @param keyCode A key code
   * @return The updated key state
   */
  public static int pressKey(int keyCode) {
    // The directional chain is exclusive: the first match wins in the order fire, left, right, up,
    // down. A code accepted by two checks sets only the earlier bit.
    if (isFireKey(keyCode)) {
      keyState |= 16;
    } else if (isLeftKey(keyCode)) {
      keyState |= 4;
    } else if (isRightKey(keyCode)) {
      keyState |= 8;
    } else if (isUpKey(keyCode)) {
      keyState |= 1;
    } else if (isDownKey(keyCode)) {
      keyState |= 2;
    }
    // This chain runs independently of the directional one, so one code can set two bits. For
    // example, 116 sets 1 through isUpKey and 128 through the switch, giving 129.
    if (keyCode == 'm') {
      // 'm' sets 1 << 5 = 32; 'n' goes on to the switch for its own bit 16384, apart from 'r'.
      keyState |= 1 << (keyCode - 'm' + 5);
    } else if (keyCode == 'u') {
      // Bits 15 to 18 (32768 to 262144) sit above the switch bits, which run from 32 to 16384.
      keyState |= 32768;
    } else if (keyCode == 'j') {
      keyState |= 65536;
    } else if (isLeftSoftKey(keyCode)) {
      keyState |= 131072;
    } else if (isRightSoftKey(keyCode)) {
      keyState |= 262144;
    } else {
      // Codes 121 and 122 share bit 256, so releasing either one clears it even if the other is
      // still held.
      switch (keyCode) {
        case 109:
          keyState |= 32;
          break;
        case 114:
          keyState |= 64;
          break;
        case 116:
          keyState |= 128;
          break;
        case 121:
        case 122:
          keyState |= 256;
          break;
        case 102:
          keyState |= 512;
          break;
        case 103:
          keyState |= 1024;
          break;
        case 104:
          keyState |= 2048;
          break;
        case 118:
          keyState |= 4096;
          break;
        case 98:
          keyState |= 8192;
          break;
        case 110:
          keyState |= 16384;
          break;
      }
    }
    return keyState;
  }
  
  /**
   * Clears the state bits of a released key
   * @param keyCode A key code
   * @return The updated key state
   */
  public static int releaseKey(int keyCode) {
    // Must mirror pressKey branch for branch and bit for bit. Any mismatch leaves a bit set after
    // release.
    if (isFireKey(keyCode)) {
      keyState &= ~16;
    } else if (isLeftKey(keyCode)) {
      keyState &= ~4;
    } else if (isRightKey(keyCode)) {
      keyState &= ~8;
    } else if (isUpKey(keyCode)) {
      keyState &= ~1;
    } else if (isDownKey(keyCode)) {
      keyState &= ~2;
    }
    // Same two-chain structure as pressKey, so one release can clear two bits, such as 1 and 128
    // for code 116.
    if (keyCode == 'm') {
      keyState &= ~(1 << (keyCode - 'm' + 5));
    } else if (keyCode == 'u') {
      keyState &= ~32768;
    } else if (keyCode == 'j') {
      keyState &= ~65536;
    } else if (isLeftSoftKey(keyCode)) {
      keyState &= ~131072;
    } else if (isRightSoftKey(keyCode)) {
      keyState &= ~262144;
    } else {
      switch (keyCode) {
        case 109:
          keyState &= ~32;
          break;
        case 114:
          keyState &= ~64;
          break;
        case 116:
          keyState &= ~128;
          break;
        case 121:
        case 122:
          keyState &= ~256;
          break;
        case 102:
          keyState &= ~512;
          break;
        case 103:
          keyState &= ~1024;
          break;
        case 104:
          keyState &= ~2048;
          break;
        case 118:
          keyState &= ~4096;
          break;
        case 98:
          keyState &= ~8192;
          break;
        case 110:
          keyState &= ~16384;
          break;
      }
    }
    return keyState;
  }
}
