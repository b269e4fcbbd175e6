/*
 * Replaces Android's media-session system service under Robolectric with in-process proxies. The
 * manager shadow creates a Session, whose proxy serves both the session and its controller. It
 * keeps the registered controller callbacks, forwards metadata and destruction to them, and maps
 * controller transport calls onto the session callback.
 */
package mediasession;

import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's system media-session service, which Robolectric lacks: a controller's
 * transport calls reach the session's callback, and the session's metadata and release reach the
 * controllers registered with it, posted as on a device. Test class path only.
 */
public class ShadowMediaSessionService {

    @Implements(MediaSessionManager.class)
    public static class Manager extends ShadowMediaSessionManager {

        @Implementation
        protected ISession createSession(MediaSession.CallbackStub cbStub, String tag, Bundle sessionInfo) {
            return new Session(cbStub).as(ISession.class);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        @RealObject
        private MediaController mRealController;

        @Override
        @Implementation
        protected MediaMetadata getMetadata() {
            try {
                return mRealController.getSessionToken().getBinder().getMetadata();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** One session: its ISession and its token's ISessionController. */
    private static class Session implements InvocationHandler {

        private final ISessionCallback mCallback;
        private final Binder mBinder = new Binder();
        private final List<ISessionControllerCallback> mControllers = new ArrayList<>();
        private MediaMetadata mMetadata;

        Session(ISessionCallback callback) {
            mCallback = callback;
        }

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "asBinder":
                    return mBinder;
                case "getController":
                    return as(ISessionController.class);
                case "registerCallback":
                    mControllers.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    mControllers.remove(args[0]);
                    return null;
                case "getMetadata":
                    return mMetadata;
                case "setMetadata":
                    mMetadata = (MediaMetadata) args[0];
                    for (ISessionControllerCallback controller : mControllers)
                        controller.onMetadataChanged(mMetadata);
                    return null;
                case "destroySession":
                    for (ISessionControllerCallback controller : mControllers)
                        controller.onSessionDestroyed();
                    mControllers.clear();
                    return null;
                default:
                    if (method.getDeclaringClass() == ISessionController.class)
                        transport(method.getName(), args);
                    // Calls not handled above, such as a playback-state update from the session,
                    // are dropped and answer zero, false or null, whereas the system service
                    // passes playback state on to controllers.
                    return defaultValue(method.getReturnType());
            }
        }

        /** pause(pkg) becomes onPause(pkg, pid, uid), sendCustomAction(pkg, ...) onCustomAction(pkg, pid, uid, ...). */
        private void transport(String name, Object[] args) throws ReflectiveOperationException {
            if (args == null)
                return;
            String verb = name.replaceFirst("^send", "");
            String callbackName = "on" + Character.toUpperCase(verb.charAt(0)) + verb.substring(1);
            for (Method callback : ISessionCallback.class.getMethods()) {
                if (callback.getName().equals(callbackName) && callback.getParameterCount() == args.length + 2) {
                    Object[] callbackArgs = new Object[args.length + 2];
                    callbackArgs[0] = args[0];
                    callbackArgs[1] = Process.myPid();
                    callbackArgs[2] = Process.myUid();
                    System.arraycopy(args, 1, callbackArgs, 3, args.length - 1);
                    callback.invoke(mCallback, callbackArgs);
                }
            }
        }

        private static Object defaultValue(Class<?> type) {
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }
}
