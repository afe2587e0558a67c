import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A general purpose sound player which supports creating Player instances for sound output
 *
 */
public final class SoundPlayer implements PlayerListener, Runnable {
  /**
   * Mime types which correspond to file extensions
   * @see #fileExtensions
   *
   */
  private static final String mimeTypes[] = { "audio/midi", "audio/amr", "audio/mpeg", "audio/x-wav", "audio/x-mmf" };
  /**
   * File extensions which correspond to mime types
   * @see #mimeTypes
   *
   */
  private static final String fileExtensions[] = { ".mid", ".amr", ".mp3", ".wav", ".mmf" };
  /**
   * Current sounds, size is stored in capacity
   *
   */
  private String sourceNames[];
  /**
   * Mime type index for each entry in sourceNames, -1 if unknown
   * @see #sourceNames
   *
   */
  private int typeIndices[];
  /**
   * Capacity of sourceNames
   * @see #sourceNames
   *
   */
  private int capacity;
  /**
   * Player instance for sound
   *
   */
  private Player player;
  /**
   * Player starter thread
   * @see #run
   *
   */
  private Thread playerThread;
  /**
   * Index of pending item (use sourceNames[pendingIndex])
   *
   */
  private int pendingIndex = -1;
  /**
   * Index of playing item
   *
   */
  private int playingIndex = -1;
  /**
   * Loop count for pending item
   *
   */
  private int loopCount = 1;
  /**
   * Last volume level set, -1 if not set
   *
   */
  private int volumeLevel = -1;
  /**
   * Whether it is in paused state
   *
   */
  public boolean paused;

  /**
   * Allocates internal arrays to hold sound references
   * @param size Length of the internal array to allocate, must be larger than zero
   *
   */
  private final void allocate(int size) {
    sourceNames = new String[size];
    typeIndices = new int[size];
  }

  /**
   * Player starter runnable which creates the player asynchronously
   *
   */
  public final void run() {
    // Runs on playerThread. A player is created only when none exists; startPlayback clears the
    // old one before starting this thread. It is built unlocked and taken up under the lock, so a
    // stop or pause that came in meanwhile (pendingIndex -1) closes it unstarted.
    if (player == null) {
      try {
        // Create player instance
        Player created = Manager.createPlayer(DrawUtil.resolveName(sourceNames[pendingIndex]),
            typeIndices[pendingIndex] < 0 ? null : mimeTypes[typeIndices[pendingIndex]]);
        // Realize the player
        try {
          // Failures here are swallowed because start() can still realize and prefetch on its own.
          created.realize();
          created.prefetch();
        } catch (Exception ex) {
          // Continue
        }
        // Set loop count
        try {
          // Each setup step has its own try so one unsupported call does not prevent start().
          created.setLoopCount(loopCount);
        } catch (Exception ex) {
          // Continue
        }
        synchronized (this) {
          if (pendingIndex < 0) {
            created.close();
          } else {
            player = created;
            // Set volume before starting
            applyVolume();
            // Start player
            player.start();

            // Set volume again
            applyVolume();
            // Set sound index
            playingIndex = pendingIndex;
          }
        }
      } catch (Exception ex) {
        // Ignored
      }
    }
    // Clearing this lets the next startPlayback spawn a new thread. Until then, new play requests
    // are dropped.
    playerThread = null;
  }

  /**
   * Player event callback, events are ignored
   * @param player The player which sent the event
   * @param message The event
   * @param extra Event data
   */
  public final void playerUpdate(Player player, String message, Object extra) {
  }

  /**
   * Stores a source name in the first free slot
   * @see #allocate
   * @param name Name of the sound
   * @return Index of the slot, -1 if no slot is free
   */
  private final int storeSource(String name) {
    // Find free index
    int i = 0;
    // Returns the first null slot. The same name can be stored again in another slot, because
    // names are not compared.
    for (; i < capacity; ++i) {
      if (sourceNames[i] == null) {
        break;
      }
    }
    // No free index found
    if (i == capacity) {
      return -1;
    }
    // Check file endings
    int j;
    for (j = 0; j < fileExtensions.length; ++j) {
      // The first matching extension fixes the mime type index, which must keep mimeTypes and
      // fileExtensions in the same order and of the same length.
      if (name.endsWith(fileExtensions[j])) {
        break;
      }
    }
    // Unknown extension
    typeIndices[i] = j == fileExtensions.length ? -1 : j;
    // Set source name
    sourceNames[i] = name;
    return i;
  }

  /**
   * Clears the resource (cuts reference at index)
   * @see #stop
   * @see #playingIndex
   * @param index Index of the sound in the internal array
   */
  private final synchronized void clearSlot(int index) {
    // Clearing a slot resets playingIndex whatever sound is playing, but the player is neither
    // stopped nor released.
    if (sourceNames[index] == null) {
      return;
    }
    sourceNames[index] = null;
    typeIndices[index] = -1;
    playingIndex = -1;
  }
  
  /**
   * Plays a sound.
   * <p>
   * If the sound to play is the same as the current one, the player is stopped, rewound, given the loop count
   * and the volume and restarted. Otherwise the old player is released and a new one is created on a thread.
   * @see #player
   * @see #loopCount
   * @param index Index of the sound in the internal array
   * @param loops How many times should the sound be played back, 0 for infinite loop
   */
  private final synchronized void startPlayback(int index, int loops) {
    if (sourceNames[index] == null)
      return;
    // 0 maps to -1, the loop count for endless play. Other values are passed to setLoopCount unchanged.
    if (loops == 0) {
      loops = -1;
    }
    try {
      // Sound with same index, stop and use old resources
      if (player != null && playingIndex == index) {
        try {
          player.stop();
        } catch (Exception ex) {
          // Continue
        }
        try {
          player.setMediaTime(0L);
        } catch (Exception ex) {
          // Continue
        }
        try {
          player.setLoopCount(loops);
        } catch (Exception ex) {
          // Continue
        }
        // Set volume again
        applyVolume();
        // Start player again
        player.start();
        // Set volume again
        applyVolume();
        // Set sound index
        playingIndex = index;
        return;
      }
      // Deallocate already existing resources
      if (player != null) {
        try {
          player.stop();
        } catch (Exception ex) {
          // Continue
        }
        try {
          player.deallocate();
        } catch (Exception ex) {
          // Continue
        }
        try {
          player.close();
        } catch (Exception ex) {
          // Continue
        }
          player = null;
      }
      //
      // Start sound loading
      //
      if (playerThread == null) {
        playerThread = new Thread(this);
        // These are set before start() so that run() sees this request's index and loop count.
        pendingIndex = index;
        this.loopCount = loops;
        playerThread.start();
      }
    } catch (Exception ex) {
      // Ignored
    }
  }

  /**
   * Stops the player if one exists and resets the loop count
   * @see #player
   *
   */
  private final synchronized void stopPlayer() {
    // A player still being built by run() is closed unstarted.
    pendingIndex = -1;
    if (player == null) {
      return;
    }
    // Stop player
    try {
      player.stop();
    } catch (Exception ex) {
      // Continue
    }
    // The player is kept after stopping, and loopCount returns to 1 for the next request.
    loopCount = 1;
  }

  /**
   * Applies the stored volume level to the player
   * @see #player
   * @see #volumeLevel
   *
   */
  private final void applyVolume() {
    try {
      // A negative level means no volume is enforced. The player is not touched, and the control's
      // current level stays as it is.
      if (player == null || volumeLevel < 0) {
        return;
      }
      final VolumeControl volumeControl;
      // The control is optional in MMAPI, and a player may return null here.
      if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) {
        volumeControl.setLevel(volumeLevel);
      }
    } catch (Exception ex) {
      // Ignored
    }
  }

  /**
   * Constructor
   * @see #sourceNames
   * @param capacity Capacity for sound sources to be stored
   * @throws IllegalArgumentException If capacity is less than or equal to zero
   */
  public SoundPlayer(int capacity) throws IllegalArgumentException {
    // Zero or negative capacity would make storeSource unable to store anything, so it is rejected
    // early.
    if (capacity <= 0) {
      throw new IllegalArgumentException("0");
    }
    allocate(capacity);
    this.capacity = capacity;
  }

  /**
   * Stores a source name
   * @see #storeSource
   * @param name Name of the sound
   */
  public final int addSource(String name) {
    return storeSource(name);
  }

  /**
   * Plays a sound unless paused
   * @see #startPlayback
   * @see #paused
   * @param index Index of the sound in the internal array
   * @param loops How many times should the sound be played back, 0 for infinite loop
   */
  public final void play(int index, int loops) {
    // While paused, requests are dropped, not queued, and unpausing does not replay them.
    if (!paused) {
      startPlayback(index, loops);
    }
  }

  /**
   * Stops the player
   * @see #stopPlayer
   *
   */
  public final void stop() {
    stopPlayer();
  }

  /**
   * Clears the resource (cuts reference at index)
   * @see #clearSlot
   * @param index Index of the sound in internal array, negative for all
   */
  public final void clearSource(int index) {
    if (index < 0) {
      // A negative index clears every slot. Each clearSlot call also resets playingIndex.
      for (int i = 0; i < capacity; ++i) {
        clearSlot(i);
      }
    } else {
      clearSlot(index);
    }
  }

  /**
   * Sets the volume of the player
   * @see #applyVolume
   * @see #volumeLevel
   * @param n Volume level, negative disables the setting
   */
  public final void setVolume(int n) {
    // The value is stored even when no player exists, and it is applied to the next player created
    // in run().
    volumeLevel = n;
    applyVolume();
  }

  /**
   * Sets the paused state of the player
   * @see #paused
   * @see #stopPlayer
   * @param state Whether to pause the play
   */
  public final synchronized void setPaused(boolean state) {
    // Pausing stops the player without releasing it. Unpausing does not restart anything.
    if (state) {
      stopPlayer();
    }
    paused = state;
  }
}
