/*
 * Holds one ONNX Runtime environment and one session that other code creates and sets here, so the
 * whole app can share them. shutdown() closes the session before the environment and sets each
 * field to null. If a close throws, the error is printed and that field keeps its reference.
 */
package com.example.smartphobos;

import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.util.Log;

public class OnnxManager {
    private static OnnxManager instance;
    private OrtEnvironment env;
    private OrtSession session;

    /**
     * Private, so the only instance comes from getInstance().
     */
    private OnnxManager() {
        // Private constructor
    }

    public static synchronized OnnxManager getInstance() {
        if (instance == null) {
            instance = new OnnxManager();
        }
        return instance;
    }

    public void setEnvironment(OrtEnvironment env) {
        this.env = env;
    }

    public OrtEnvironment getEnvironment() {
        return env;
    }

    public void setSession(OrtSession session) {
        this.session = session;
    }

    public OrtSession getSession() {
        return session;
    }

    /**
     * The session is closed first because it was created from the environment.
     */
    public void shutdown() {
        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (OrtException e) {
                e.printStackTrace();
            }
        }
        if (env != null) {
            try {
                env.close();
                env = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("OnnxManager", "ONNX Runtime shutdown");
    }
}
