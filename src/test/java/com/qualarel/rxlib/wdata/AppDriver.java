package com.qualarel.rxlib.wdata;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app under Robolectric, runs its main looper, and serves a list and a file. */
final class AppDriver {
    static final String LIST = "[{\"t\": \"Remote One\", \"p\": \"<p>one</p>\"}, {\"t\": \"Remote Two\", \"p\": \"two\"}]";
    static final byte[] WORLD = {'P', 'K', 5, 6};

    private AppDriver() {
    }

    /** Starts RxPlayerActivity (with a gameid extra unless null) and waits for its list screen. */
    static RxPlayerActivity start(String gameId) throws InterruptedException {
        Intent intent = new Intent().putExtra("gameid", gameId);
        RxPlayerActivity activity = Robolectric.buildActivity(RxPlayerActivity.class, intent).setup().get();
        idleUntil(() -> content(activity) != null, 5000);
        return activity;
    }

    /** Opens fragment through the activity's showFragment and commits it at once. */
    static void show(RxPlayerActivity activity, Fragment fragment) {
        activity.showFragment(fragment);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The drawer menu's titles, in order. */
    static List<String> menuTitles(RxPlayerActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nvView)).getMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static Fragment content(RxPlayerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Runs the main looper in real time until cond holds or ms have passed. */
    static void idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Advances the main looper in 16 ms frames, drawing each, so that animations run. */
    static void pumpFrames(RxPlayerActivity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    static File screenshot(RxPlayerActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target", name);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }

    /** A server on this machine: POST gameid=demo gets LIST, GET /castle.mcworld gets WORLD, else 404. */
    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] answer = form.equals("gameid=demo") ? LIST.getBytes("UTF-8")
                    : exchange.getRequestURI().getPath().equals("/castle.mcworld") ? WORLD : null;
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
