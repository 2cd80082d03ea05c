/**
 * Sends high-score requests to a server through GameApp.game.connection() and handles each reply
 * in onResponse, which dispatches on the reply type and the state value set just before the send.
 * The constructor reads the server URL and game key from settings 5 and 8 and normalizes the URL,
 * and ready is true only when both are present. A score can be sent only with a stored session
 * from the "auth" value (playerId:sessionId:token:name); without one, sendRequest(8) asks for a
 * session first, and the type-0 reply saves it and sends the score. busy marks an outstanding
 * request, so replies are ignored when it is false, and waitForIdle polls it. Scores queued in the
 * "pending" value as score:name: pairs are resent one at a time after a score table arrives.
 */
public final class HighScoreClient extends NetworkTask implements ResponseListener, Runnable {

    // High score service client.

    public String serverUrl;
    public String gameKey = null;
    public boolean busy = false;
    public boolean ready;
    public int playerId = -1;
    private int sessionId = -1;
    private String token;
    public String playerName;
    private String pendingName = null;
	private ScoreEntry pendingEntry;
	private String scoresParam;
	private int pendingScore;
	private int pendingLevel;
	private String pendingData;

    public HighScoreClient() {
        String obUrl;
 
        // The stored setting is passed through the player's decode, and a blank result is treated
        // as missing, so ready stays false.
        if ((obUrl = GameApp.loadSetting(5)) != null) {   
            this.serverUrl = GameApp.game.player.decode(obUrl);
        }
        if (this.serverUrl != null && this.serverUrl.trim().length() == 0)
            this.serverUrl = null;

		
	      if (this.serverUrl != null)
	      {
	          if (this.serverUrl.indexOf("http://") == -1)
	            this.serverUrl = "http://" + this.serverUrl;
	          String shortURL = this.serverUrl.substring(7, this.serverUrl.length());
	          if (shortURL.indexOf("/") == -1)
	            this.serverUrl += "/";
	          else {
	              if (shortURL.indexOf("/") == shortURL.length() - 1)
	               ;
	              else {
	                  if (shortURL.charAt(shortURL.length() - 1) == '/')
	                    this.serverUrl = this.serverUrl.substring(0, this.serverUrl.length() - 1);
	              }
	          }
	      }

        String serverKey;
        if ((serverKey = GameApp.loadSetting(8)) != null)
            this.gameKey = GameApp.game.player.decode(serverKey);
        // An empty decoded key counts as no key.
        if ("".equals(gameKey)) {
            gameKey = null;
        }
        this.ready = this.gameKey != null && this.serverUrl != null;
        this.state = 0;
    }

    public final void run() {
    }

    /**
     * Waits at most 100 rounds of 200 ms, about 20 seconds, and returns as soon as busy is seen
     * false. An interrupted wait does not use up a round.
     */
    public final synchronized void waitForIdle() {
        int i = 100;
        while (this.busy && i > 0) {
			try
			{
				wait(200L);
				i--;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

    public final void submitScore(int score, String name) {
        // These are stored before anything is sent, so the state-8 reply can send the score after
        // a new session arrives. The level is the score itself.
        pendingName = name;
        pendingScore = pendingLevel = score;
        Message msg = createSaveScoreMessage(score, name);
        if (msg == null) {
            // No stored session: one is requested in state 8, whose reply sends the score.
            sendRequest((byte) 8);
            return;
        }
        // busy must be set before sending, or onResponse would drop the reply.
        busy = true;
        state = 1;
        GameApp.game.connection().send(serverUrl, this, msg);
    }

    /**
     * Requests a session id and token for this device.
     */
    public final void sendRequest(byte state) {
        // A type-0 message carries the game key and device id. The given state decides what
        // handleResponse does with the type-0 reply: 4, 8 and 9 each continue differently.
        Message msg = new Message((byte) 0,
                new Object[] {gameKey, GameApp.game.player.getDeviceId()});
        busy = true;
        this.state = state;
        GameApp.game.connection().send(serverUrl, this, msg);
    }

    Message createSaveScoreMessage(int score, String name) {
        // -1 means no stored session, so no message is built.
        int session = loadAuth();
        if (session == -1) {
            return null;
        }
        int levelReached = score;
        // Session, level and playerName are joined with no separator. Session 12, level 340 and
        // name "P" give "12340P".
        String d = session + "" + levelReached + playerName;
        int encryptLength = 10;
        // The decoded parameter is cached after the first call, and a null result becomes "" so
        // the message never carries null in that slot.
        if (scoresParam == null) {
            scoresParam = GameApp.game.player.decode("High-Scores-Param");
        }
        if (scoresParam == null) { 
            scoresParam = "";
        }

        Object[] args = new Object[] {
                gameKey,
                name, 
                new Integer(session),
                playerName,
                new Integer(levelReached),
                d,
                scoresParam,
                new Integer(encryptLength)
        };
        // Type-1 arguments, in order: key, name, session, stored player name, level, joined
        // string, parameter, and the fixed length 10.
        return new Message((byte) 1, args);
    }

    /** 
     * Resubmits a queued score, if there is one.
     */
    public final void retryPending() {
        // hasPendingSubmit may pop one stored entry into pendingEntry. submitScore then sends it,
        // and only after that is the entry cleared.
        if (!hasPendingSubmit())  {
            notifyDone();
        } else {
            submitScore(pendingEntry.level, pendingEntry.name);
            pendingEntry = null;
        }
    }

    public static  void notifyDone() {
        GameApp.game.player.report(0);
    }
    
    public static  void notifyFailure() {
        GameApp.game.player.report(3);
    }

    public final boolean hasPendingSubmit() {
        if (pendingEntry != null) {
            return true;
        }
        // Each call that returns true takes the first "score:name:" pair and writes the rest back.
        // "500:A:300:B:" yields 500/A and leaves "300:B:".
        String s = GameApp.loadValue("pending");
        if (s == null) {
            return false;
        }
        int score = Integer.parseInt(s.substring(0, s.indexOf(":")));
        s = s.substring(s.indexOf(":") + 1);
        String name = s.substring(0, s.indexOf(":"));
        s = s.substring(s.indexOf(":") + 1);
        GameApp.storeValue("pending", s);
        pendingEntry = new ScoreEntry(name, score, (byte) 0);
        return true;
    }
    
    public static  void queuePending(int score, String name) {
        String s = GameApp.loadValue("pending");
        if (s == null) {
            s = "";
        }
        // Appends at the end, so hasPendingSubmit resends scores in the order they were queued.
        s += score + ":" + name + ":";
        GameApp.storeValue("pending", s);
    }
    
    public final int loadAuth() {
         // Once sessionId is known it is returned from memory. Otherwise "7:42:abc:P" sets
         // playerId 7, session 42, token "abc" and name "P". An empty field leaves its current
         // value, and -1 comes back when nothing is stored.
         if(sessionId == -1) {
             try {
                 String o = GameApp.loadValue("auth");
                 if (o == null || o.indexOf(":") < 0) {
                     return sessionId;
                 }
                 try {
                     String pIdStrg = o.substring(0, o.indexOf(":"));
                     if (!pIdStrg.equals(""))
                       playerId = Integer.parseInt(pIdStrg);
                     o = o.substring(o.indexOf(":") + 1);
                     String sIdStrg = o.substring(0, o.indexOf(":"));
                     if (!sIdStrg.equals(""))
                       sessionId = Integer.parseInt(sIdStrg);
                     o = o.substring(o.indexOf(":") + 1);
                     String tknStrg = o.substring(0, o.indexOf(":"));
                     if (!tknStrg.equals(""))
                        token = tknStrg;
                     o = o.substring(o.indexOf(":") + 1);
                     
                     if (!o.equals(""))
                       playerName = o;
                 }catch(NumberFormatException nfe) {
                     nfe.printStackTrace();
                 }
             }catch(Throwable t) {
                 System.out.println("Caught!");
                 t.printStackTrace();
             }
         }
         return sessionId;
    }

    private void saveAuth() {
        // Writes the format loadAuth reads, and null fields become empty so they read back as
        // unchanged.
        GameApp.storeValue("auth", "" + playerId + ":" + sessionId + ":" + (token == null ? "" : token) + ":"
                + (playerName == null ? "" : playerName));
    }

    public final void onResponse(int status, Message msg) {
        if (!busy) return;
        // busy is cleared before dispatch, so a handler that sends again sets it anew.
        busy = false;
        // Status 1 is reported as code 1. Any other status besides 200 is reported as code 3, and
        // both reset state to 0.
        if (status == 1) {
            GameApp.game.player.report(1);
            state = 0;
            return;
        }
        if (status != 200) {
            GameApp.game.player.report(3);
            state = 0;
            return;
        } 
        handleResponse(msg);
    }

    private void handleResponse(Message msg) {
        switch (msg.type) {
            case -1:
                // In state 3 an error reply is followed up with a type-4 request holding the key
                // and session. In any other state it is reported as a failure.
                if (state == 3) {
                    busy = true;
                    Message msg2 = new Message();
                    msg2.type = 4;
                    msg2.data = new Object[] {gameKey, new Integer(this.loadAuth())};
                        GameApp.game.connection().send(serverUrl, this, msg2);
                } else {
                    state = 0;
                    notifyFailure();
                }
                break;

            case 0:
                Object[] params = msg.data;
                // The new session and token are persisted before the branches below, which call
                // loadAuth. Because sessionId is now set, loadAuth returns it directly, and it is
                // negative only when the server sent a negative id.
                sessionId = ((Integer)params[0]).intValue();
                token = ((String)params[1]);
                saveAuth();
                if (state == 4) {
                    // playerName is kept across loadAuth, which may overwrite it when it reparses
                    // the stored value.
                    String name = playerName;
                    int auth = loadAuth();
                    playerName = name;
                    playerId = 1;
                    if (auth < 0) {
                        sendRequest((byte)4);
                    } else {
                        GameApp.game.player.report(0);
                    }
                } else if (state == 8) {
                	// The pending values are copied so they survive into the repeated request when
                	// the session is still negative.
                	String name = pendingName;
                	int score = pendingScore;
                	int levelReached = pendingLevel;
                	if (loadAuth() < 0) {
                		pendingName = name;
                		pendingScore = score;
                		pendingLevel = levelReached;
                		sendRequest((byte)8);
                	} else {
                		busy = true;
                		// Type-3 arguments: key, name, score, parameter, session and level. The
                		// reply is then expected in state 6.
                		Message msg2 = new Message((byte)3, new Object[]{gameKey, name,
                            new Integer(score), scoresParam, new Integer(sessionId), new Integer(levelReached)});
                        state = 6;
                        GameApp.game.connection().send(serverUrl, this, msg2);
                	}
                	
                } else if (state == 9) {
                	String name = pendingName;
                	int score = pendingScore;
                	String s = pendingData;
                	if (loadAuth() < 0) {
                		pendingName = name;
                		pendingScore = score;
                		pendingData = s;
                		sendRequest((byte)9);
                	} else {
                		busy = true;
                		// Type-5 arguments: key, name, score, pendingData and session.
                		Message msg2 = new Message((byte)5, new Object[]{gameKey, name,
                            new Integer(score), s, new Integer(sessionId)});
                        state = 6;
                        GameApp.game.connection().send(serverUrl, this, msg2);
                	}
                	
                }  else {
                    state = 0;
                    GameApp.game.player.report(2);
                }
                break;

            case 1:  // Calls notify
                // table[0] goes to setScores, table[1] is the entry count, and triples (score, name,
                // time) start at index 2. With two entries, indices 2 to 7 are read.
                Object[] table = (Object[])msg.data[0];
                int numScores = ((Integer)table[1]).intValue();
                ScoreEntry[] entries = new ScoreEntry[numScores];
                // j walks the triples and i the entries. The third item of each triple is never
                // read.
                for (int i = 0, j = 2; j < 2 + 3 * numScores; i++, j += 3) {
                    int score = ((Integer)table[j]).intValue();
                    String name = ((String)table[j + 1]);
                    entries[i] = new ScoreEntry(name, score, (byte) 0);
                }
                HighScoreStore hs = GameApp.game.player;
                hs.setScores(entries, ((Integer)table[0]).intValue());
                // After the table is stored, retryPending either sends the next queued score or
                // reports code 0.
                pendingName = null;
                state = 0;
                retryPending();
                break;

            case 2:
                if (state == 3) {
                    // Only in state 3 is the player id taken from the reply and persisted.
                    playerId = ((Integer)msg.data[0]).intValue();
                    saveAuth();
                    state = 0;
                    notifyDone();
                } else {
                    state = 0;
                    notifyFailure();
                }
                break;

            default:
                break;
        }
    }
}
