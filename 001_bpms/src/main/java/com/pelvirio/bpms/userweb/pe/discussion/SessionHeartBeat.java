/*
 * Runs forever, pushing the given script to every script session and then waiting about two
 * seconds, in two one-second sleeps around a pass over all sessions from manager. It never
 * returns, so it needs its own thread.
 */
package com.pelvirio.bpms.userweb.pe.discussion;

import java.util.Collection;

import org.directwebremoting.Browser;
import org.directwebremoting.ScriptSession;
import org.directwebremoting.ScriptSessions;
import org.directwebremoting.extend.ScriptSessionManager;


/**
 * 定期的にScriptSessionを操作して生死とりあえず確認するスレッド
 */
public class SessionHeartBeat implements Runnable {

    private ScriptSessionManager manager;

    private String script;

    /**
     * script is JavaScript text that is added unchanged to each session on every round.
     */
    public SessionHeartBeat(ScriptSessionManager manager, String script) {
        this.manager = manager;
        this.script = script;
    }


    public void run() {

		while (true) {
			try {
				Browser.withAllSessions(new Runnable() {
					public void run() {
						ScriptSessions.addScript(script);
					}
				});

				// An interrupt during either sleep only skips the rest of that round.
				Thread.sleep(1000);

				long currTime = System.currentTimeMillis();
			    Collection<ScriptSession> scriptSessions = manager.getAllScriptSessions();

			    for (ScriptSession scriptSession : scriptSessions) {
					long lastAcc = scriptSession.getLastAccessedTime() ;
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// Interrupted; keep running
			}

		}
    }
}
