/*
 * Draws a centered button with a label, plus a description and a notification line above it, and
 * turns a press and release into a click. The constructor centers the button in the animation
 * area, and setTopOffset moves it down in whole button-height steps so several buttons can be
 * stacked. An empty button label hides the button image and also blocks presses, but the
 * description and notification lines are still drawn. A press must start inside the button and end
 * within 50 px of where it started.
 */
package com.torlatra.animatedweather.sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.view.View;

import com.torlatra.animatedweather.ResourceManager;
import com.torlatra.animatedweather.free.R;

public class ButtonSprite extends Renderable {
    Boolean isPushed = false;
    Boolean isVisible = false;
    Paint text_paint = null;
    Paint dscr_paint = null;
    Paint notyfy_paint = null;
    String btnText = "";
    String descriptionText = "";
    String notifyText = "";
    float top;
    float left;
    float x;
    float y;

    View.OnClickListener listner = null;

    private Bitmap getButton() {
        return ResourceManager.getBitmap(R.drawable.btn);
    }

    private Bitmap getButtonDown() {
        return ResourceManager.getBitmap(R.drawable.btn_push);
    }

    public ButtonSprite() {
        text_paint = new Paint();
        text_paint.setColor(Color.WHITE);
        text_paint.setTextAlign(Align.CENTER);
        text_paint.setTextSize(20 * ResourceManager.getDensity());
        text_paint.setAntiAlias(true);
        text_paint.setTypeface(Typeface.DEFAULT);

        dscr_paint = new Paint();
        dscr_paint.setColor(Color.WHITE);
        dscr_paint.setTextAlign(Align.CENTER);
        dscr_paint.setTextSize(28 * ResourceManager.getDensity());
        dscr_paint.setAntiAlias(true);
        dscr_paint.setTypeface(Typeface.DEFAULT);

        notyfy_paint = new Paint();
        notyfy_paint.setColor(Color.WHITE);
        notyfy_paint.setTextAlign(Align.CENTER);
        notyfy_paint.setTextSize(14 * ResourceManager.getDensity());
        notyfy_paint.setAntiAlias(true);
        notyfy_paint.setTypeface(Typeface.DEFAULT);

        // Centers the button vertically in the animation area, then raises it by 10 density units.
        // With an area height of 600, a button height of 80 and density 2, top = 260 - 20 = 240.
        top = (ResourceManager.getHeightOfAnimationArea() - getButton().getHeight()) / 2 - (int) (10 * ResourceManager.getDensity());
        left = (ResourceManager.getWidth() - getButton().getWidth()) / 2;
    }


    public void setTopOffset(int Offset) {
        // Each offset step moves the button down by its height plus 4 density units. With a height
        // of 80 and density 2, offset 1 puts it 88 px below the base position.
        top = (ResourceManager.getHeightOfAnimationArea() - getButton().getHeight()) / 2 - (int) (10 * ResourceManager.getDensity()) + (getButton().getHeight() + 4 * ResourceManager.getDensity()) * Offset;
    }

    @Override
    public void calculate(float timeDeltaSeconds) {
    }

    @Override
    public void draw(Canvas canvas) {
        if (isVisible) {
            // Only the button image and its label depend on a non-empty label.
            if (!"".equals(btnText)) {
                canvas.drawBitmap(isPushed ? getButtonDown() : getButton(), left, top, null);
                // Adds a third of the text size to the baseline so the label sits roughly centered
                // on the button vertically.
                canvas.drawText(btnText, left + getButton().getWidth() / 2, top + getButton().getHeight() / 2 + text_paint.getTextSize() / 3, text_paint);
            }
            // The description baseline sits one text size above the button, and the notification
            // sits half its own smaller size above it, so the notification is drawn between the
            // description and the button.
            canvas.drawText(descriptionText, left + getButton().getWidth() / 2, top - dscr_paint.getTextSize(), dscr_paint);
            canvas.drawText(notifyText, left + getButton().getWidth() / 2, top - notyfy_paint.getTextSize() / 2, notyfy_paint);
        }
    }

    public void setListner(View.OnClickListener newListner) {
        listner = newListner;
    }

    public void setText(String msg) {
        // The shorter overloads clear the description and notification to empty strings rather
        // than keeping their old values.
        setText(msg, "", "");
    }

    public void setText(String btnText, String descriptionText) {
        setText(btnText, descriptionText, "");
    }

    public void setText(String btnText, String descriptionText, String notifyText) {
        this.btnText = btnText;
        this.descriptionText = descriptionText;
        this.notifyText = notifyText;
    }

    public void setVisible(Boolean newVisible) {
        isVisible = newVisible;
    }

    @Override
    public Boolean onDown(float touch_x, float touch_y) {
        if (!isVisible)
            return false;

        // A button with no label cannot be pressed, matching draw, which shows no image for it.
        if ("".equals(btnText))
            return false;

        if (touch_y >= top && touch_y <= top + getButton().getHeight() &&
                touch_x >= left && touch_x <= left + getButton().getWidth()) {
            //pushed
            x = touch_x;
            y = touch_y;
            isPushed = true;
            return true;
        }

        return false;
    }

    @Override
    public void onMove(float x, float y) {
        // Drifting more than 50 px from the press point cancels the push.
        double dist = Math.sqrt(Math.pow(x - this.x, 2) + Math.pow(y - this.y, 2));
        if (isPushed && dist > 50) {
            isPushed = false;
        }
    }

    @Override
    public void onUp(float x, float y) {
        // The listener receives null as its View.
        if (isPushed && listner != null)
            listner.onClick(null);
        isPushed = false;
    }

}
