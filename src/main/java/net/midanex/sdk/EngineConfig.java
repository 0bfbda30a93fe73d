package net.midanex.sdk;

import net.midanex.sdk.camera.LeveledLogger;

/**
 * Allows to configure some values in the RTCC engine.
 */
public class EngineConfig {
    private static LeveledLogger LOG = LeveledLogger.forCategory(LeveledLogger.LogCategory.ENGINE);
    private final EngineNative engine;

    /**
     * The engine is injected so its native calls can be replaced by another EngineNative.
     */
    public EngineConfig(EngineNative engine) {
        this.engine = engine;
    }

    /**
     * Sets the dead party timeout.
     *
     * @param timeout the dead party timeout.
     */
    public void setDeadPartyTimeout(int timeout) {
        LOG.debug("setDeadPartyTimeout(timeout=%d)", timeout);
        // The timeout is passed unchanged. No range check is made here.
        engine.applyDeadPartyTimeout(timeout);
    }

    public interface EngineNative {
        boolean applyDeadPartyTimeout(int timeout);

        EngineNative DEFAULT = new EngineNative() {
            @Override public boolean applyDeadPartyTimeout(int timeout) {
                return Jni.nSetDeadPartyTimeout(timeout);
            }
        };
    }
}
