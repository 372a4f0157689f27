package it.fenbetra.mycars.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ein Helfer, um Benachrichtigungen zu erhalten, wenn die Netzwerkverbindung aktiv ist
 */

public final class NetworkReceiver extends BroadcastReceiver {
    /**
     * Eine Schnittstelle, die zum Erhalten von Netzwerkkonnektivitätsbenachrichtigungen implementiert werden muss
     */
    public interface ConnectivityListener {
        /**
         * Diese Methode wird an jeden Beobachter aufgerufen, wenn eine Netzwerkverbindung besteht.
         */
        void onConnected();

        /**
         * Diese Methode wird an jeden Beobachter aufgerufen, wenn keine Netzwerkverbindung besteht
         */
        void onDisconnected();

    }

    /**
     * Aufstellung aller Zuhörer
     */
    protected List<ConnectivityListener> listeners = new ArrayList<>();

    /**
     * Wenn der Benutzer mit dem Netzwerk verbunden ist
     */
    protected Boolean connected = null;


    /**
     * Wird bei Verbindungsänderungen aufgerufen. Analisiert die Intention,
     * ermittelt wenn verbunden und ruft die implementierte Methoden der Zuhören auf.
     *
     * @param context  Jeglicher Zusammenhang
     * @param intent   Die Intention
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored and leave the state unchanged.
        if (intent == null || intent.getExtras() == null)
            return;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null)
            return;

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // If neither branch applies, the previous state is kept and listeners are told it again.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED)
            connected = true;
        else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
            connected = false;

        for (ConnectivityListener listener : listeners)
            notifyListener(listener);
    }

    /**
     * Liest den Stand aus connected und und ruft die relevante Methode des Hörrs auf
     *
     * @param listener Der Zuhörer
     */
    private void notifyListener(ConnectivityListener listener) {
        // null means the state is not known yet, so no listener is called.
        if (connected == null || listener == null)
            return;

        if (connected)
            listener.onConnected();
        else listener.onDisconnected();
    }

    /**
     * Fügt einen Zuhörer hinzu
     *
     * @param listener Der Zuhörer
     */
    public final void addListener(ConnectivityListener listener) {
        // A new listener immediately receives the current state, if known. Duplicates are allowed,
        // and remove drops only the first occurrence.
        listeners.add(listener);
        notifyListener(listener);
    }

    /**
     * Entfernt einen Zuhörer
     *
     * @param listener Der Zuhörer
     */
    public final void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }
}
