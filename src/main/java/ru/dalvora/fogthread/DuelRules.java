/*
 * Builds the rules dialog shown for a duel as a scrollable rounded panel of text: a title, how to
 * swap tiles, and two side-by-side columns, one on match sizes and one on what each tile type
 * does. The last line of the symbols column depends on the guardian, telling MOSS apart from
 * guardians that can heal. Its one button only dismisses the dialog, and the caller must show it.
 * The window takes the screen width less 20dp, capped at 540dp, on a transparent background so
 * only the panel's corners show.
 */
package ru.dalvora.fogthread;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class DuelRules {
    static Dialog create(Context context, Guardian guardian) {
        Dialog dialog = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(
                dp(context, 22),
                dp(context, 15),
                dp(context, 22),
                dp(context, 14)
        );
        // The rounded panel with a 1dp border is drawn in code by a GradientDrawable.
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xFF183030);
        panel.setCornerRadius(dp(context, 16));
        panel.setStroke(dp(context, 1), 0xFF8E8063);
        layout.setBackground(panel);

        line(layout, "Как играть", 24, 0xFFFFE8B8, true);
        line(
                layout,
                "Поменяй местами соседние фишки нажатием или свайпом. "
                        + "Собери ряд одинаковых фишек.",
                15,
                0xFFD5E0D0,
                false
        );

        // The row splits between two equal-width columns; see column.
        LinearLayout columns = new LinearLayout(context);
        layout.addView(columns, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout effect = column(columns);
        LinearLayout symbols = column(columns);
        symbols.setPadding(dp(context, 12), 0, 0, 0);
        line(effect, "3 в ряд · обычный эффект", 15, 0xFFD5E0D0, true);
        line(effect, "4 в ряд · усиленный эффект", 15, 0xFFFFD477, true);
        line(effect, "5 и больше · усиление и ещё ход", 15, 0xFFFFD477, true);
        line(effect, "Падающие фишки тоже могут собрать ряд и дать "
                + "дополнительный ход.", 14, 0xFFAEBFBA, false);
        line(symbols, "Клинки · урон стражу", 15, 0xFFF0A275, true);
        line(symbols, "Щиты · защита", 15, 0xFF94D7EF, true);
        line(symbols, "Фонари · мана", 15, 0xFFF1CC7D, true);
        line(symbols, "Листья · здоровье", 15, 0xFFA5D6A1, true);
        // Matches canHealEnemy in Duel: MOSS never heals, and other guardians heal on an herb run
        // of FOE_HEAL_RUN, which is 4, or more.
        line(
                symbols,
                guardian == Guardian.MOSS
                        ? "Моховой страж не лечится."
                        : "Страж лечится, когда собирает 4 листа в ряд "
                                + "или больше.",
                14,
                0xFFAEBFBA,
                false
        );

        Button play = new Button(context);
        play.setAllCaps(false);
        play.setText("К бою");
        play.setTextColor(0xFFFFEBC5);
        play.setBackgroundTintList(ColorStateList.valueOf(0xFF39574B));
        play.setOnClickListener(view -> dialog.dismiss());
        layout.addView(
                play,
                new LinearLayout.LayoutParams(MATCH_PARENT, dp(context, 48))
        );

        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        dialog.setContentView(scroll);
        // A transparent window background hides the default dialog frame behind the rounded panel.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        int screen = context.getResources().getDisplayMetrics().widthPixels;
        dialog.getWindow().setLayout(
                Math.min(screen - dp(context, 20), dp(context, 540)),
                WRAP_CONTENT
        );
        // The dialog window has its own decor view, so GardenActivity's flags are applied to it
        // here as well.
        dialog.getWindow().getDecorView()
                .setSystemUiVisibility(GardenActivity.UI_IMMERSIVE_FLAGS);
        return dialog;
    }

    /**
     * Width 0 with weight 1 makes each column added to the row take an equal share of its width.
     */
    private static LinearLayout column(LinearLayout row) {
        LinearLayout column = new LinearLayout(row.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        row.addView(
                column,
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)
        );
        return column;
    }

    /**
     * Adds one left-aligned text line with 4dp vertical padding; setTextSize(float) reads size in
     * scaled pixels.
     */
    private static void line(
            LinearLayout parent,
            String text,
            int size,
            int color,
            boolean bold
    ) {
        Context context = parent.getContext();
        TextView item = new TextView(context);
        item.setText(text);
        item.setTextSize(size);
        item.setTextColor(color);
        item.setGravity(Gravity.START);
        if (bold) {
            item.setTypeface(Typeface.DEFAULT_BOLD);
        }
        item.setPadding(0, dp(context, 4), 0, dp(context, 4));
        parent.addView(item);
    }

    /**
     * Converts dp to pixels by display density, rounded: at density 2.75, 22dp is 60.5 and becomes
     * 61 pixels.
     */
    private static int dp(Context context, float value) {
        return Math.round(
                value * context.getResources().getDisplayMetrics().density
        );
    }
}
