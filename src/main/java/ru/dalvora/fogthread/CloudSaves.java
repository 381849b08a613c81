/*
 * Offers cloud backup and restore of the game's SharedPreferences through Google Drive. open shows
 * a dialog, authorize gets an access token and builds a DriveCloud, and then save or list runs.
 * Every network step goes through work, which shows a busy dialog, runs the call on a background
 * thread and hands the result back on the UI thread. Restoring reads a chosen copy, asks for
 * confirmation, first uploads the current local progress as a separate copy, and only then
 * overwrites local data and runs the restored callback.
 */
package ru.dalvora.fogthread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

final class CloudSaves {
    private final Activity host;
    private final SharedPreferences data;
    private final SaveAuthorization authorization;
    private final Runnable restored;

    CloudSaves(Activity host, SharedPreferences data,
               SaveAuthorization authorization, Runnable restored) {
        this.host = host;
        this.data = data;
        this.authorization = authorization;
        this.restored = restored;
    }

    void open() {
        new AlertDialog.Builder(host)
                .setTitle("Облачные сохранения")
                .setMessage("Прогресс хранится в закрытой папке этой игры в Google Drive. "
                        + "Копию можно открыть на другом устройстве с тем же аккаунтом Google.")
                .setPositiveButton("Сохранить", (dialog, which) -> authorize(this::save))
                .setNeutralButton("Выбрать копию", (dialog, which) -> authorize(this::list))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    private void authorize(Consumer<DriveCloud> action) {
        // The token is used only if the activity is still alive; ended reports failure only when
        // the flow did not finish.
        authorization.request(new SaveAuthorization.Result() {
            @Override
            public void authorized(String accessToken) {
                if (active()) action.accept(new DriveCloud(accessToken));
            }

            @Override
            public void ended(boolean finished) {
                if (!finished) message("Не удалось подключиться к Google Drive.");
            }
        });
    }

    private void save(DriveCloud cloud) {
        CloudSnapshot snapshot = CloudSnapshot.capture(data);
        // An empty snapshot is not uploaded, so no blank copy appears in the list.
        if (snapshot.empty()) {
            message("Начни играть, чтобы создать первую копию.");
            return;
        }
        work("Сохраняем копию…",
                () -> {
                    cloud.save(snapshot);
                    // A Callable must return a value, so true is returned and then ignored.
                    return true;
                },
                ignored -> message("Прогресс сохранён в Google Drive."));
    }

    private void list(DriveCloud cloud) {
        work("Загружаем список…", cloud::list, copies -> showList(cloud, copies));
    }

    private void showList(DriveCloud cloud, List<DriveCloud.Entry> copies) {
        if (copies.isEmpty()) {
            message("У этого аккаунта пока нет облачных копий.");
            return;
        }
        String[] titles = new String[copies.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = copies.get(i).title();
        new AlertDialog.Builder(host)
                .setTitle("Копии в Google Drive")
                .setItems(titles, (dialog, which) -> select(cloud, copies.get(which)))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    private void select(DriveCloud cloud, DriveCloud.Entry entry) {
        work("Читаем копию…",
                () -> cloud.read(entry),
                remote -> {
                    CloudSnapshot current = CloudSnapshot.capture(data);
                    // Nothing is offered when the copy equals the local data, so a restore never
                    // makes a pointless backup.
                    if (current.sameAs(remote)) {
                        message("Эта копия совпадает с текущим прогрессом.");
                        return;
                    }
                    String warning = "В копии " + remote.stars() + " звёзд. "
                            + "На устройстве " + current.stars() + " звёзд.";
                    // The backup notice is shown only when there is local progress to back up,
                    // matching the check in restore.
                    if (!current.empty()) {
                        warning += " Текущий прогресс сначала сохранится отдельной копией в Google Drive.";
                    }
                    new AlertDialog.Builder(host)
                            .setTitle("Восстановить прогресс?")
                            .setMessage(warning)
                            .setPositiveButton("Восстановить",
                                    (dialog, which) -> restore(cloud, current, remote))
                            .setNegativeButton("Отмена", null)
                            .show();
                });
    }

    /**
     * The remote snapshot was already read in select, so the background step only uploads the
     * backup and returns it.
     */
    private void restore(DriveCloud cloud, CloudSnapshot backup, CloudSnapshot remote) {
        work("Подготавливаем восстановление…",
                () -> {
                    if (!backup.empty()) cloud.save(backup);
                    return remote;
                },
                fetched -> {
                    // The device is checked again on the UI thread: if local data changed since
                    // the backup was captured, the backup in Drive would not match what is
                    // overwritten, so the restore stops.
                    if (!CloudSnapshot.capture(data).sameAs(backup)) {
                        message("Местный прогресс изменился. Выбери копию ещё раз.");
                        return;
                    }
                    if (fetched.restore(data)) restored.run();
                    else message("Не удалось записать копию на устройстве.");
                });
    }

    /**
     * The busy dialog cannot be cancelled, so it stays until the result or failure comes back on
     * the UI thread.
     */
    private <T> void work(String busyText, Callable<T> task, Consumer<T> done) {
        AlertDialog busy = new AlertDialog.Builder(host)
                .setTitle("Google Drive")
                .setMessage(busyText)
                .setCancelable(false)
                .show();
        new Thread(() -> {
            try {
                T result = task.call();
                host.runOnUiThread(() -> {
                    // If the activity is gone, the result is dropped and no dialog is touched.
                    if (!active()) return;
                    busy.dismiss();
                    done.accept(result);
                });
            } catch (Exception failure) {
                // Only the exception's class name is logged, not its message.
                Log.i("FogThread", "Cloud save operation failed: "
                        + failure.getClass().getSimpleName());
                host.runOnUiThread(() -> {
                    if (!active()) return;
                    busy.dismiss();
                    message("Не удалось выполнить операцию. Проверь подключение "
                            + "и доступ к Google Drive.");
                });
            }
        }, "fog-drive").start();
    }

    /**
     * Dialogs must not be shown on a finishing or destroyed activity, so every callback checks
     * this first.
     */
    private boolean active() {
        return !host.isDestroyed() && !host.isFinishing();
    }

    private void message(String text) {
        if (!active()) return;
        new AlertDialog.Builder(host)
                .setTitle("Облачные сохранения")
                .setMessage(text)
                .setPositiveButton("Закрыть", null)
                .show();
    }
}
