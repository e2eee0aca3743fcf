// Stand-in for the phone: plays Android and its launcher around the app under Robolectric. It launches the
// manifest's launcher activity, starts the activities the app asks for (honouring singleTask and noHistory),
// delivers results, binds SipService, answers the contacts picker/editor and ACTION_SEND (a mail app), runs typed
// commands and prints the visible screen after each.
package com.prirara.zeo.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prirara.zeo.service.SipService;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Plays Android's system side around the app under Robolectric. The constructor seeds shared
 * preferences, grants permissions, registers the app's providers, a microphone, a mail app,
 * contacts and the bound SipService, then launches the launcher activity. Each run() carries out
 * one text command against the top entry of a single task stack. It then lets real time pass while
 * the main looper's clock follows, and returns the printed screen with notes, toasts and
 * notifications. settle() pushes the activities the app started and pops finished ones, delivering
 * results to their caller, until a pass changes nothing or 50 passes have run. Other apps' screens
 * are entries with no activity, described in text instead of drawn.
 */
public class Phone {

    /** One task-stack entry: an app activity, or another app's screen (foreign) played by the phone. */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Activity activity;
        String foreign;
        Intent intent;
        int requestCode;
        Activity caller;
        boolean stopped, done;
        int resultCode = Activity.RESULT_CANCELED;
        Intent result;
    }

    /** A command the phone cannot carry out (no such view, no dialog, ...). */
    static class Refused extends RuntimeException {
        Refused(String message) { super(message); }
    }

    public final Application app;
    public final Contacts contacts;
    public final SipService service;
    private final List<Entry> stack = new ArrayList<>();
    private final StringBuilder notes = new StringBuilder();
    private final Intent launch;
    private int toasts;
    private boolean killed;

    public Phone(Map<String, String> prefs) throws Exception {
        app = RuntimeEnvironment.getApplication();
        dalvik.system.CloseGuard.setEnabled(false); // as on a phone's user build: no leaked-resource reports
        SharedPreferences.Editor editor = app.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> p : prefs.entrySet()) editor.putString(p.getKey(), p.getValue());
        editor.commit();
        String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every permission the manifest requests is granted here before anything runs, so no
        // permission dialog ever shows. On Android, dangerous permissions are granted only once
        // the user allows them at run time.
        if (perms != null) shadowOf(app).grantPermissions(perms);
        // as Android does at the process start: the app's own content providers first
        for (android.content.pm.ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(android.content.ContentProvider.class), p.authority);
        }
        // the microphone: a 440 Hz tone at 8 kHz, delivered in real time as a phone's microphone would
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(Math.max(1, size / 8));
                } catch (InterruptedException e) {
                    return 0;
                }
                // Unlike a real microphone, each read returns a synthetic sine of amplitude 4000
                // at 440 Hz for an 8 kHz rate. The sleep of size/8 ms keeps pace: 160 samples take
                // 20 ms.
                for (int i = 0; i < size; i++) data[offset + i] = (short) (4000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000));
                return size;
            }
        });
        // the phone's mail app, which answers ACTION_SEND
        ComponentName mail = new ComponentName("com.android.email", "com.android.email.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        send.addDataType("message/rfc822");
        // This is the only mail app on this phone, so ACTION_SEND has just this one answer besides
        // any the app declares. A real phone may offer several apps or none.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
        contacts = new Contacts(System.getProperty("phone.contacts", "Alice=555-0101;Bob=+1 (555) 0100"));
        // Queries on the contacts authority go to Contacts, which holds the names from the
        // phone.contacts property (two people by default) rather than a real address book.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
        service = Robolectric.buildService(SipService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class),
                service.onBind(new Intent(app, SipService.class)));
        launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in the manifest");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(new Intent(launch), -1, null);
        settle();
    }

    /** The app's activity on top, or null when another app's screen or the home screen shows. */
    public Activity current() {
        Entry e = top();
        return e == null ? null : e.activity;
    }

    /** Runs one command and returns the screen after it. */
    public String run(String line) {
        String[] words = line.trim().split(" ", 3);
        String cmd = words[0], arg = words.length > 1 ? words[1] : "", rest = words.length > 2 ? words[2] : "";
        try {
            long idle = 300;
            if (killed && !cmd.equals("show")) {
                throw new Refused("the app's process was killed: start the phone again");
            } else if (cmd.equals("wait")) {
                idle = Long.parseLong(arg);
            } else if (!cmd.equals("show")) {
                command(cmd, arg, rest);
            }
            pass(idle);
        } catch (Refused e) {
            notes.append("(phone) ").append(e.getMessage()).append('\n');
        } catch (Throwable t) {
            crash(t);
        }
        return screen();
    }

    private void command(String cmd, String arg, String rest) throws Exception {
        Entry top = top();
        if (cmd.equals("png")) {
            png(arg);
            return;
        }
        if (cmd.equals("launch") && top == null) {
            start(new Intent(launch), -1, null);
            return;
        }
        if (cmd.equals("start")) { // as `am start -n`: one of the app's activities by its class name
            start(new Intent().setClassName(app, arg.startsWith(".") ? app.getPackageName() + arg : arg), -1, null);
            return;
        }
        if (top == null) throw new Refused("no app screen is showing");
        Dialog d = dialog();
        switch (cmd) {
            case "tap": view(arg).performClick(); break;
            case "longtap": view(arg).performLongClick(); break;
            case "type": {
                EditText t = (EditText) view(arg);
                t.setText(rest);
                t.setSelection(t.length());
                break;
            }
            case "check": ((CompoundButton) view(arg)).performClick(); break;
            case "back":
                if (top.activity == null) top.done = true;
                else if (d != null) d.onBackPressed();
                else top.activity.onBackPressed();
                break;
            case "menu": shadowOf(top.activity).clickMenuItem(id(arg)); break;
            case "dialog": clickDialog(d, (arg + " " + rest).trim()); break;
            case "pick": {
                int id = contacts.find((arg + " " + rest).trim());
                if (top.activity != null || !Intent.ACTION_PICK.equals(top.intent.getAction())) throw new Refused("no contacts picker is open");
                if (id == 0) throw new Refused("no contact " + (arg + " " + rest).trim());
                top.resultCode = Activity.RESULT_OK;
                top.result = new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id + 100));
                top.done = true;
                break;
            }
            case "row": {
                AbsListView l = list();
                int n = Integer.parseInt(arg);
                l.performItemClick(row(l, n), n, l.getAdapter().getItemId(n));
                break;
            }
            case "rowtap": {
                View v = row(list(), Integer.parseInt(arg)).findViewById(id(rest));
                if (v == null) throw new Refused("no view " + rest + " in row " + arg);
                v.performClick();
                break;
            }
            case "notification": {
                List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
                if (all.isEmpty()) throw new Refused("no notification");
                Notification n = all.get(all.size() - 1);
                String action = (arg + " " + rest).trim();
                if (action.isEmpty()) {
                    n.contentIntent.send();
                    break;
                }
                for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                    if (action.contentEquals(a.title)) {
                        a.actionIntent.send();
                        return;
                    }
                }
                throw new Refused("no notification action " + action);
            }
            case "launch": throw new Refused("the app is already open");
            default: throw new Refused("unknown command " + cmd);
        }
    }

    // ---- Android's part: the task stack ----

    private Entry top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void start(Intent intent, int requestCode, Activity caller) throws Exception {
        Entry e = new Entry();
        e.intent = intent;
        e.requestCode = requestCode;
        e.caller = caller;
        ComponentName cn = intent.getComponent();
        boolean own = cn != null && cn.getPackageName().equals(app.getPackageName());
        if (own && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finishAll(stack);
        }
        if (own && app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            // singleTask: the instance in the task comes to the front with a new intent, what is over it finishes
            for (int i = 0; i < stack.size(); i++) {
                Entry x = stack.get(i);
                if (x.activity != null && !x.activity.isFinishing() && x.activity.getClass().getName().equals(cn.getClassName())) {
                    finishAll(stack.subList(i + 1, stack.size()));
                    x.controller.newIntent(intent);
                    return;
                }
            }
        }
        Entry prev = top();
        if (prev != null && prev.controller != null) prev.controller.pause();
        stack.add(e);
        if (own) {
            e.controller = Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), intent);
            e.activity = e.controller.get();
            e.controller.setup();
        } else {
            foreign(e);
        }
        if (prev != null && prev.controller != null) {
            prev.controller.stop();
            prev.stopped = true;
            // noHistory: an activity that is left finishes
            if ((app.getPackageManager().getActivityInfo(prev.activity.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) prev.activity.finish();
        }
    }

    private static void finishAll(List<Entry> entries) {
        for (Entry x : entries) if (x.activity != null) x.activity.finish(); else x.done = true;
    }

    /** Other apps' screens: the contacts picker waits for `pick`, the contacts editor saves at once. */
    private void foreign(Entry e) {
        Intent i = e.intent;
        if (Intent.ACTION_PICK.equals(i.getAction())) {
            e.foreign = "contacts picker";
        } else if (ContactsContract.Intents.Insert.ACTION.equals(i.getAction())) {
            // Unlike Android's contacts editor, which waits for the user to press save, this one
            // adds the contact and returns RESULT_OK at once. When no name extra is given, the
            // number is used as the name.
            String number = i.getStringExtra(ContactsContract.Intents.Insert.PHONE);
            String name = i.getStringExtra(ContactsContract.Intents.Insert.NAME);
            e.result = new Intent().setData(contacts.add(name != null ? name : number, number));
            e.resultCode = Activity.RESULT_OK;
            e.done = true;
            e.foreign = "contacts editor: saved " + (name != null ? name : number) + " " + number;
        } else if (Intent.ACTION_CHOOSER.equals(i.getAction()) || Intent.ACTION_SEND.equals(i.getAction())) {
            // the chooser offers the apps that answer its intent; the mail app's compose screen shows the mail
            Intent mail = Intent.ACTION_SEND.equals(i.getAction()) ? i : i.getParcelableExtra(Intent.EXTRA_INTENT);
            List<ResolveInfo> apps = app.getPackageManager().queryIntentActivities(mail, 0);
            if (mail != i) notes.append("(phone) chooser ").append(i.getCharSequenceExtra(Intent.EXTRA_TITLE)).append(": ")
                    .append(apps.stream().map(r -> r.activityInfo.packageName).collect(Collectors.joining(", "))).append('\n');
            String[] to = mail.getStringArrayExtra(Intent.EXTRA_EMAIL);
            // No chooser is shown for the user to choose from: the first answering app is taken.
            // Its compose screen only describes the mail's recipients and subject, and nothing is
            // sent.
            e.foreign = apps.isEmpty() ? "no app answers " + mail.getAction() : apps.get(0).activityInfo.packageName + ": mail to "
                    + (to == null ? "" : String.join(", ", to).trim()) + ", subject " + mail.getStringExtra(Intent.EXTRA_SUBJECT);
        } else {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            e.foreign = "opened " + i.getAction() + " " + (i.getData() != null ? i.getData() : i.getType())
                    + (inner != null ? " (" + inner.getAction() + " " + inner.getType() + ")" : "");
        }
        notes.append("(phone) ").append(e.foreign).append('\n');
    }

    private boolean finishing(Entry e) {
        return e.activity == null ? e.done : e.activity.isFinishing();
    }

    /** Starts what the app asked for, removes finished activities (delivering results) until nothing changes. */
    private void settle() throws Exception {
        for (int n = 0; n < 50; n++) {
            boolean busy = false;
            List<IntentForResult> started = new ArrayList<>();
            for (IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) started.add(0, s);
            shadowOf(app).clearNextStartedActivities();
            Activity caller = current();
            for (IntentForResult s : started) {
                start(s.intent, s.requestCode, caller);
                busy = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (!finishing(e)) continue;
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop && e.controller != null && !e.stopped) e.controller.pause();
                Entry below = wasTop ? top() : null;
                if (below != null && finishing(below)) below = null;
                if (below != null && below.controller != null && below.stopped) {
                    below.controller.restart();
                    below.stopped = false;
                }
                if (e.requestCode >= 0 && e.caller != null) {
                    for (Entry x : stack) {
                        if (x.activity != e.caller) continue;
                        if (e.activity != null) shadowOf(x.activity).receiveResult(e.intent, shadowOf(e.activity).getResultCode(), shadowOf(e.activity).getResultIntent());
                        else shadowOf(x.activity).receiveResult(e.intent, e.resultCode, e.result);
                    }
                }
                if (below != null && below.controller != null) below.controller.resume();
                if (e.controller != null) {
                    if (!e.stopped) e.controller.stop();
                    e.controller.destroy();
                }
                busy = true;
            }
            // After the process is killed, the whole stack is dropped and run() refuses every
            // command but show. Android instead keeps the task and recreates its activities when
            // the user returns.
            if (!killed && ShadowProcess.wasKilled(Process.myPid())) {
                killed = true;
                stack.clear();
                notes.append("(phone) app process killed\n");
            }
            if (!busy) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets MS of real time pass, moving the main looper's clock along with it. */
    private void pass(long ms) throws Exception {
        long start = System.nanoTime() / 1000000, last = start;
        for (long now = start; ; ) {
            try {
                if (now > last) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
                settle();
            } catch (Throwable t) {
                crash(t);
            }
            if (now - start >= ms) return;
            Thread.sleep(Math.min(20, ms - (now - start)));
            now = System.nanoTime() / 1000000;
        }
    }

    private void crash(Throwable t) {
        notes.append("(crash) ").append(t).append('\n');
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < st.length && i < 12; i++) notes.append("    at ").append(st[i]).append('\n');
        if (t.getCause() != null && t.getCause() != t) {
            notes.append("  caused by: ");
            crash(t.getCause());
        }
    }

    // ---- finding views ----

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new Refused("no id " + name);
        return id;
    }

    private static Activity activityOf(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The showing dialog of the top activity (the latest one), or null. */
    private Dialog dialog() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Activity owner = activityOf(d.getContext());
            if (d.isShowing() && (owner == null || owner == current())) found = d;
        }
        return found;
    }

    private View view(String name) {
        int id = id(name);
        Dialog d = dialog();
        View v = d != null ? d.getWindow().getDecorView().findViewById(id) : null;
        if (v == null && current() != null) v = current().getWindow().getDecorView().findViewById(id);
        if (v == null) throw new Refused("no view " + name + " on screen");
        return v;
    }

    private static AbsListView findList(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AbsListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private AbsListView list() {
        Dialog d = dialog();
        AbsListView l = d != null ? findList(d.getWindow().getDecorView()) : null;
        if (l == null && current() != null) l = findList(current().getWindow().getDecorView());
        if (l == null) throw new Refused("no list on screen");
        return l;
    }

    private static View row(AbsListView l, int i) {
        if (i < 0 || i >= l.getAdapter().getCount()) throw new Refused("no row " + i);
        int first = l.getFirstVisiblePosition();
        View v = i >= first && i - first < l.getChildCount() ? l.getChildAt(i - first) : null;
        return v != null ? v : l.getAdapter().getView(i, null, l);
    }

    /** First visible view of that kind showing TEXT, outside lists. */
    private static View find(View v, String text, Class<?> kind) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (kind.isInstance(v) && ((TextView) v).getText().toString().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup && !(v instanceof AbsListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, kind);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void clickDialog(Dialog d, String text) {
        if (d == null) throw new Refused("no dialog is showing");
        View root = d.getWindow().getDecorView();
        View b = find(root, text, Button.class);
        if (b != null) {
            b.performClick();
            return;
        }
        AbsListView l = findList(root);
        for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) {
            View r = row(l, i);
            if (find(r, text, TextView.class) != null) {
                l.performItemClick(r, i, l.getAdapter().getItemId(i));
                return;
            }
        }
        throw new Refused("no button or item " + text + " in the dialog");
    }

    // ---- the screen ----

    private String name(View v) {
        if (v.getId() == View.NO_ID) return "-";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "-";
        }
    }

    private void walk(View v, String prefix, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
            AbsListView l = (AbsListView) v;
            for (int i = 0; i < l.getAdapter().getCount() && i < 50; i++) walk(row(l, i), prefix + "[row " + i + "] ", sb);
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (t.getTransformationMethod() instanceof PasswordTransformationMethod) text = text.replaceAll(".", "*");
            if (v instanceof CompoundButton) text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            if (v instanceof EditText && text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty() || v instanceof EditText) sb.append(prefix).append(name(v)).append(": ").append(text.replace("\n", " | ")).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), prefix, sb);
        }
    }

    public String screen() {
        StringBuilder sb = new StringBuilder(notes);
        notes.setLength(0);
        Entry top = top();
        if (top == null) {
            sb.append("== (home screen)\n");
        } else if (top.activity == null) {
            sb.append("== (phone) ").append(top.foreign).append('\n');
            if (Intent.ACTION_PICK.equals(top.intent.getAction())) {
                for (int i = 0; i < contacts.rows.size(); i++) sb.append("[row ").append(i).append("] ").append(contacts.rows.get(i)[0]).append(": ").append(contacts.rows.get(i)[1]).append('\n');
            }
        } else {
            sb.append("== ").append(top.activity.getClass().getSimpleName()).append('\n');
            walk(top.activity.getWindow().getDecorView(), "", sb);
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && (activityOf(d.getContext()) == null || activityOf(d.getContext()) == top.activity)) walk(d.getWindow().getDecorView(), "[dialog] ", sb);
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) sb.append("[toast] ").append((String) ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text")).append('\n');
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            sb.append("[notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    private void png(String file) throws Exception {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE || current() == null) {
            notes.append("(png not available)\n");
            return;
        }
        Dialog d = dialog();
        View root = d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        notes.append("(phone) saved ").append(file).append('\n');
    }

    /** Runs PhoneSession (commands from args[0], else standard input) with JUnit so Robolectric hosts it. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("phone.script", args[0]);
        Result r = JUnitCore.runClasses(PhoneSession.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
