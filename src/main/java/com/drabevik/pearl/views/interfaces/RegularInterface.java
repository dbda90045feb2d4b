/*
 * Lays out and animates a two-page battery display: the first page holds a percentage header, the
 * battery skin, a lightning bolt and a row of charging-source indicators, and the second page
 * holds four fields and a buttons block. changeUILayoutParams sizes and places every view from the
 * parent size and decides whether the battery may stand vertically. onTouch drags both pages
 * sideways with parallax. On release, selectScreen picks a page, and the centering and moving-out
 * methods start ObjectAnimators that are recorded so the next touch can cancel them. rotate turns
 * the skin with a RotateAnimation, then commits the new orientation and recomputes the skin's top
 * margin. Page state (onScreen, delta, the cached X values, interpolator, isInAnimation) is shared
 * with BaseInterface.
 */
package com.drabevik.pearl.views.interfaces;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.BatteryManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrano.helper.Res;
import com.drabevik.pearl.R;
import com.drabevik.pearl.views.Controller;

import java.util.ArrayList;

public class RegularInterface extends BaseInterface{
    /**
     * Row holding the five charging indicators; it is null until loadChargers runs, which is why
     * getChargersX checks it.
     */
    private LinearLayout chargers;
    
    /**
     * One indicator per charging source; updateChargingIndicator leaves exactly one of them
     * enabled, and enabled state switches its background to the "on" image.
     */
    private View chargingAC;
    private View chargingBattery;
    private View chargingUSB;
    private View chargingWiFi;
    private View chargingDock;
    
    /**
     * Makes alignHeaderContent run only on the first layout pass, although changeUILayoutParams
     * can run many times.
     */
    private boolean isHeaderContentAdded;
    private static final int ROTATE_DURATION = 599;
    /**
     * Reference y that rotate's end handler centers the skin on. In long mode it is the vertical
     * middle of the battery area; otherwise it is the area's top.
     */
    private int batteryTopMargin;
    /**
     * Set on each layout pass; rotateHorizontal and rotateVertical do nothing while it is false.
     */
    private boolean isScreenLong;
    /**
     * 35% of the parent height, capped at maxHeaderHeight.
     */
    private int headerHeight;
    
    private final int fieldHeight = res.s(50);
    private final int chargersWidth = res.s(246);
    
    /**
     * Cleared after the first layout pass so the intro animations play once.
     */
    private boolean isJustStarted = true;
    /**
     * Every page animator started by the center and out methods is added here; ACTION_DOWN cancels
     * them all and ACTION_UP clears the list before new ones are added.
     */
    private ArrayList<ObjectAnimator> animations = new ArrayList<ObjectAnimator>();
    
    
    public RegularInterface(
            Controller controller, OnPageChangeCallback callback, boolean isSquare
    ){
        super(controller, callback, isSquare);
    }


    @Override
    protected void changeUILayoutParams(int width, int height){
        parentWidth = width;
        parentHeight = height;
        
        // The +0.5f rounds to the nearest pixel, e.g. parentHeight 1000 gives 350.5, which becomes
        // 350.
        headerHeight = (int) (parentHeight * 0.35f + 0.5f);
        headerHeight = Math.min(maxHeaderHeight, headerHeight);
        
        // heights needed by the first and by the second screen
        int h1 = headerHeight + skin.getSkinWidth() + fieldHeight;
        // Four field slots at a 1.3 pitch plus two rows for the buttons; with fieldHeight 50 this
        // is 260 + 100 = 360, matching the positions computed further down.
        int h2 = (int) (fieldHeight * 1.3f * 4 + 2 * fieldHeight);
        int startY;
        
        // the battery stands vertically only when the screen is long enough for it
        isScreenLong = parentHeight > Math.max(h1, h2);
        // In long mode the first page is centered using the skin's width as its height, and the
        // skin is turned vertical again if the previous orientation was portrait. Otherwise a
        // vertical skin is turned horizontal and its height is used for centering.
        if (isScreenLong){
            startY = (parentHeight - h1) / 2;
            
            if (skin.getPrevOrientation() == Configuration.ORIENTATION_PORTRAIT)
                skin.rotateSkin(true);
            
        } else{
            startY = (parentHeight - (headerHeight + skin.getSkinHeight() + fieldHeight)) / 2;
            
            if (skin.isVertical())
                skin.rotateSkin(false);
        }
        
        // setting the layout params for the top big percentage header
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(fieldWidth, headerHeight);
        p.topMargin = startY + res.s(5);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        header.setLayoutParams(p);
        
        // worry about finding the correct sizes for the two textviews we have there
        int percentTextSize = (int) (headerHeight * 0.15f + 0.5f);
        // The size passed here also sets the point's top margin, so later layout passes do not
        // move the point even when the text sizes change.
        if (!isHeaderContentAdded){
            alignHeaderContent(percentTextSize);
            isHeaderContentAdded = true;
        }
        percentageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, percentTextSize * 2.9f);
        timeLeftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, percentTextSize);
        
        // setting the layout params for the battery
        startY += headerHeight + (isScreenLong ? skin.getSkinWidth() / 2 : 0);
        batteryTopMargin = startY;
        int skinTopMargin = startY;
        // Subtracting half of the skin's current on-screen height (its width when vertical) puts
        // the skin's center on startY rather than its top.
        if (isScreenLong){
            float newW = skin.isVertical() ? skin.getSkinWidth() : skin.getSkinHeight();
            int offset = (int) (newW / 2f + 0.5f);
            skinTopMargin -= offset;
        }
        p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = skinTopMargin;
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        skin.setLayoutParams(p);
        
        // setting the layout params for the lighting bolt
        final int skinTop = skinTopMargin;
        // Posted so the skin has its new params and orientation before its size is read. The bolt
        // is centered vertically inside the skin, e.g. skinTop 400, skinH 300 and bolt 100 give a
        // margin of 500.
        skin.post(new Runnable(){
            public void run(){
                int skinH = skin.isVertical() ? skin.getSkinWidth() : skin.getSkinHeight();
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                        lightningDrawable.getIntrinsicWidth(), lightningDrawable.getIntrinsicHeight()
                );
                p.addRule(RelativeLayout.CENTER_HORIZONTAL);
                p.topMargin = skinTop + (skinH  - lightningDrawable.getIntrinsicHeight()) / 2;
                lightning.setLayoutParams(p);
                
                // if already moved to the second screen - make sure new given elements also have
                // moved positions
                if (onScreen == SCREEN_SECOND){
                    int skinW = skin.isVertical() ? skin.getSkinHeight() : skin.getSkinWidth();
                    header.setX(parentWidth / 2 - fieldWidth / 2 - parentWidth);
                    skin.setX(parentWidth / 2 - skinW / 2 - parentWidth);
                    lightning.setX(parentWidth / 2 - lightningDrawable.getIntrinsicWidth() / 2 - parentWidth);
                    chargers.setX(parentWidth / 2 - chargersWidth / 2 - parentWidth);
                }
            }
        });
        
        // set the layout params for the "charging" icons
        int offsetY = startY + (isScreenLong ? skin.getSkinWidth() / 2 : skin.getSkinHeight());
        p = new RelativeLayout.LayoutParams(chargersWidth, fieldHeight);
        p.topMargin = offsetY + res.s(5);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        chargers.setLayoutParams(p);
        
        // Runs after the first-page views have their params, so the rise-in starts from their
        // final positions.
        if(isJustStarted){
            startIntroAnimations();
            isJustStarted = false;
        }
        
        // top space for the additional fields
        if(parentHeight > h2)
            startY = (parentHeight - h2) / 2;
        else
            startY = 0;
        
        // the layout params for the other fields
        p = new RelativeLayout.LayoutParams(fieldWidth, fieldHeight);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.topMargin = startY;
        field1.setLayoutParams(p);
        
        // a little bit more space between the fields
        int delta = (int)(fieldHeight + fieldHeight * 0.3f);
        offsetY = startY + delta;
        p = new RelativeLayout.LayoutParams(fieldWidth, fieldHeight);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.topMargin = offsetY;
        field2.setLayoutParams(p);
        
        offsetY += delta;
        p = new RelativeLayout.LayoutParams(fieldWidth, fieldHeight);
        p.topMargin = offsetY;
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        field3.setLayoutParams(p);
        
        offsetY += delta;
        p = new RelativeLayout.LayoutParams(fieldWidth, fieldHeight);
        p.topMargin = offsetY;
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        field4.setLayoutParams(p);
        
        // The buttons block is two rows tall and sits one pitch below field4, which is what the 2
        // * fieldHeight term in h2 accounts for.
        p = new RelativeLayout.LayoutParams(fieldWidth, (int)(fieldHeight * 2 + 0.5f));
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.topMargin = offsetY + delta;
        buttons.setLayoutParams(p);
        
        // while on the first screen - keep the second screen elements out to the right
        if(onScreen == SCREEN_FIRST){
            // With CENTER_HORIZONTAL, setting x to parentWidth plus the centered x equals a
            // translationX of parentWidth, the same end point that outSecondScreen animates to.
            field1.setX(parentWidth + (parentWidth / 2 - fieldWidth / 2));
            field2.setX(parentWidth + (parentWidth / 2 - fieldWidth / 2));
            field3.setX(parentWidth + (parentWidth / 2 - fieldWidth / 2));
            field4.setX(parentWidth + (parentWidth / 2 - fieldWidth / 2));
            buttons.setX(parentWidth + (parentWidth / 2 - fieldWidth / 2));
        }
        
        // Posted, so the view is made visible only after this layout pass's work has been queued.
        post(new Runnable() {
            
            @Override
            public void run() {
                setVisibility(VISIBLE);
            }
        });
    }


    @Override
    protected void selectScreen(boolean isFling){
        // The callback holder can yield null, so each notification is guarded.
        OnPageChangeCallback cb = callback.get();
        // A fling goes by the sign of the drag: positive (rightward) returns to the first page;
        // negative opens the second page and removes the tutorial. A zero delta animates nothing.
        if (isFling){
            if (delta > 0){
                centerFirstScreen();
                if (cb != null) cb.onNewPage(SCREEN_FIRST);
                onScreen = SCREEN_FIRST;
                
            } else if (delta < 0){
                centerSecondScreen();
                controller.removeTutorial();
                if (cb != null) cb.onNewPage(SCREEN_SECOND);
                onScreen = SCREEN_SECOND;
            }
        } else{
            switch (onScreen){
                case SCREEN_FIRST:
                    centerFirstScreen();
                    onScreen = SCREEN_FIRST;
                    break;
                
                case SCREEN_SECOND:
                    centerSecondScreen();
                    onScreen = SCREEN_SECOND;
                    break;
            }
        }
        
        // 490 is the same value the header and chargers animators use as their duration.
        enableTouch(490);
    }


    @Override
    protected void loadChargers(){
        chargers = new LinearLayout(getContext());
        // The row has no size until it is laid out, so the background's bounds are set in a posted
        // runnable from the row's measured width and height.
        final Drawable dd = res.getDrawable(R.drawable.charging_bg);
        chargers.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect(0, 0, chargers.getWidth(), chargers.getHeight());
                dd.setBounds(r);
            }
        });
        Res.setBG(chargers, dd);
        chargers.setId(ID_CHARGERS);
        chargers.setOrientation(LinearLayout.HORIZONTAL);
        addView(chargers);
        views.add(chargers);
        
        // From left to right the indicators are battery, AC, USB, wireless and dock. They are
        // spaced 20 scaled px apart, with 18 at the outer ends.
        chargingBattery = createChargingIndicator(R.drawable.charging_1_on, 
                R.drawable.charging_1, 18, 0);
        chargers.addView(chargingBattery);
        
        chargingAC = createChargingIndicator(R.drawable.charging_2_on, 
                R.drawable.charging_2, 20, 0);
        chargers.addView(chargingAC);
        
        chargingUSB = createChargingIndicator(R.drawable.charging_3_on, 
                R.drawable.charging_3, 20, 0);
        chargers.addView(chargingUSB);
        
        chargingWiFi = createChargingIndicator(R.drawable.charging_4_on, 
                R.drawable.charging_4, 20, 0);
        chargers.addView(chargingWiFi);
        
        chargingDock = createChargingIndicator(R.drawable.charging_5_on, 
                R.drawable.charging_5, 20, 18);
        chargers.addView(chargingDock);
    }


    @Override
    public boolean onTouch(View v, MotionEvent e){
        switch (e.getAction()){
            case MotionEvent.ACTION_DOWN:
                // A drag that starts mid-animation cancels every recorded animator, leaving the
                // views where they stopped; otherwise the views are cached before dragging.
                if (isInAnimation){
                    // stop the running page animations before a new drag
                    for(ObjectAnimator a : animations)
                        a.cancel();
                    
                } else cacheViews();
                
                // Each start X is recorded so that MOVE offsets are measured from where this drag
                // began, not from the centered layout.
                delta = 0;
                skin.stopDrawing();
                startX = e.getX();
                startTime = System.currentTimeMillis();
                
                headerX = header.getX();
                skinX = skin.getX();
                lightningX = lightning.getX();
                chargersX = chargers.getX();
                field1X = field1.getX();
                field2X = field2.getX();
                field3X = field3.getX();
                field4X = field4.getX();
                buttonsX = buttons.getX();
                break;
            
            case MotionEvent.ACTION_MOVE:
                cacheViews();
                skin.stopDrawing();
                delta = e.getX() - startX;
                // For parallax, the skin, bolt, field2 and field4 move 1.5 times the shift and
                // field3 moves twice the shift, so a shift s puts field3 2s away while field1
                // moves s.
                float shift = delta * DELTA_OFFSET;
                header.setX(headerX + shift);
                skin.setX(skinX + 1.5f * shift);
                lightning.setX(lightningX + 1.5f * shift);
                chargers.setX(chargersX + shift);
                field1.setX(field1X + shift);
                field2.setX(field2X + 1.5f * shift);
                field3.setX(field3X + 2 * shift);
                field4.setX(field4X + 1.5f * shift);
                buttons.setX(buttonsX + shift);
                break;
            
            case MotionEvent.ACTION_UP:
                // Cleared before selectScreen fills it with the new animators.
                animations.clear();
                isInAnimation = true;
                startX = 0;
                int time = (int)(System.currentTimeMillis() - startTime);
                int minScreenSize = Math.min(parentWidth, parentHeight);
                // A drag is a fling if it covers at least 20% of the smaller screen side, or at
                // least 10% within 400 ms. For a 1080 px side that is 216 px at any speed, or 108
                // px in a quick swipe.
                boolean isFling = Math.abs(delta) >= minScreenSize * 0.2f ||
                        time <= 400 && Math.abs(delta) >= minScreenSize * 0.1f;
                float speed = getSpeed(Math.abs(delta), time);
                // The deceleration factor follows the release speed but never drops below 0.55.
                interpolator = new DecelerateInterpolator(speed > 0.5f ? speed : 0.55f);
                selectScreen(isFling);
                // Reset only after selectScreen has read the drag direction.
                delta = 0;
                break;
            
            default: break;
        }
        
        // Every touch event is consumed.
        return true;
    }


    @Override
    protected void setTimeLeftWidth(boolean isPointShown, boolean isVertical){
        // A shown point leaves 24 scaled px less width for the time-left text.
        if(isPointShown)
            timeLeftTextView.setMaxWidth(fieldWidth - res.s(24));
        else
            timeLeftTextView.setMaxWidth(fieldWidth);
    }


    @Override
    protected float getChargersX(){
        // Before loadChargers has built the row, the base class value is returned.
        if(chargers != null) return chargers.getX();
        else return super.getChargersX();
    }


    @Override
    protected void updateChargingIndicator(int type){
        // Everything is disabled first so exactly one indicator stays lit after the switch.
        chargingAC.setEnabled(false);
        chargingBattery.setEnabled(false);
        chargingUSB.setEnabled(false);
        chargingWiFi.setEnabled(false);
        chargingDock.setEnabled(false);
        switch(type){
            case BatteryManager.BATTERY_PLUGGED_AC:
                chargingAC.setEnabled(true); break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                chargingWiFi.setEnabled(true); break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                chargingUSB.setEnabled(true); break;
            case 8: // dock
                chargingDock.setEnabled(true); break;
                
            // Unplugged and any unlisted type light the battery indicator.
            default:
                chargingBattery.setEnabled(true);
                break;
        }
    }
    
    
    @Override
    protected void selectScreen(int type){
        // Unknown types fall to the first page. onScreen is set before the base class is called.
        switch(type){
            case SCREEN_SECOND:
                centerSecondScreen();
                onScreen = SCREEN_SECOND;
                break;
    
            case SCREEN_FIRST:
            default:
                centerFirstScreen();
                onScreen = SCREEN_FIRST;
                break;
        }
        super.selectScreen(type);
    }
    
    
    @Override
    protected void rotateHorizontal(){
        // Turning to horizontal is allowed only from vertical, when no rotation is running and the
        // screen is long; rotate(90) ends horizontal because only negative degrees mean vertical.
        if (skin.isVertical() && !isInAnim && isScreenLong) rotate(90);
    }


    @Override
    protected void rotateVertical(){
        if (!skin.isVertical() && !isInAnim && isScreenLong) rotate(-90);
    }
    
    
    // 2 methods that bring a screen to the center
    private void centerFirstScreen(){
        // A single-value ofFloat animates from the view's current translationX, so a page
        // cancelled mid-drag continues from where it is.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(header, "translationX", 0.5f);
        a1.setDuration(490);
        a1.setInterpolator(interpolator);
        a1.start();
        animations.add(a1);
        
        outSecondScreen();
        
        // The skin stops drawing while it moves and starts again if this animator is cancelled.
        ObjectAnimator am = ObjectAnimator.ofFloat(
                skin, "translationX",
                skin.getTranslationX(), 0.5f
        );
        am.setDuration(350);
        am.setInterpolator(interpolator);
        am.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation){
                skin.stopDrawing();
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                skin.startDrawing();
            }
        });
        am.start();
        animations.add(am);
        
        // The skin and bolt use the same 350 ms so the bolt stays over the battery.
        ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning, "translationX", lightning.getTranslationX(), 0.5f);
        a3.setDuration(350);
        a3.setInterpolator(interpolator);
        a3.start();
        animations.add(a3);
        
        ObjectAnimator a4 = ObjectAnimator.ofFloat(chargers, "translationX", chargers.getTranslationX(), 0.5f);
        a4.setDuration(490);
        a4.setInterpolator(interpolator);
        a4.start();
        animations.add(a4);
    }
    
    
    private void centerSecondScreen(){
        // Durations of 612, 490, 350, 490 and 612 ms make the middle fields arrive first and the
        // outer ones last.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(field1, "translationX", 0.5f);
        a1.setDuration(612);
        a1.setInterpolator(interpolator);
        a1.start();
        animations.add(a1);
        
        outFirstScreen();
        
        ObjectAnimator a2 = ObjectAnimator.ofFloat(field2, "translationX", 0.5f);
        a2.setDuration(490);
        a2.setInterpolator(interpolator);
        a2.start();
        animations.add(a2);
        
        ObjectAnimator a3 = ObjectAnimator.ofFloat(field3, "translationX", 0.5f);
        a3.setDuration(350);
        a3.setInterpolator(interpolator);
        a3.start();
        animations.add(a3);
        
        ObjectAnimator a4 = ObjectAnimator.ofFloat(field4, "translationX", 0.5f);
        a4.setDuration(490);
        a4.setInterpolator(interpolator);
        a4.start();
        animations.add(a4);
        
        ObjectAnimator a5 = ObjectAnimator.ofFloat(buttons, "translationX", 0.5f);
        a5.setDuration(612);
        a5.setInterpolator(interpolator);
        a5.start();
        animations.add(a5);
    }
    
    
    // 2 methods that move a screen out to the side
    private void outFirstScreen(){
        // The first-page views leave to the left by one parentWidth, matching the offset that
        // changeUILayoutParams uses while the second page is showing.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(header, "translationX", -parentWidth);
        a1.setDuration(490);
        a1.setInterpolator(interpolator);
        a1.start();
        animations.add(a1);
        
        ObjectAnimator a2 = ObjectAnimator.ofFloat(skin, "translationX", -parentWidth);
        a2.setDuration(350);
        a2.setInterpolator(interpolator);
        a2.start();
        animations.add(a2);
        
        ObjectAnimator a3 = ObjectAnimator.ofFloat(lightning, "translationX", -parentWidth);
        a3.setDuration(350);
        a3.setInterpolator(interpolator);
        a3.start();
        animations.add(a3);
        
        ObjectAnimator a4 = ObjectAnimator.ofFloat(chargers, "translationX", -parentWidth);
        a4.setDuration(490);
        a4.setInterpolator(interpolator);
        a4.start();
        animations.add(a4);
    }
    
    
    private void outSecondScreen(){
        // The second-page views go back to a translationX of parentWidth, the off-screen position
        // set during layout.
        ObjectAnimator a1 = ObjectAnimator.ofFloat(field1, "translationX", parentWidth);
        a1.setDuration(612);
        a1.setInterpolator(interpolator);
        a1.start();
        animations.add(a1);
        
        ObjectAnimator a2 = ObjectAnimator.ofFloat(field2, "translationX", parentWidth);
        a2.setDuration(490);
        a2.setInterpolator(interpolator);
        a2.start();
        animations.add(a2);
        
        ObjectAnimator a3 = ObjectAnimator.ofFloat(field3, "translationX", parentWidth);
        a3.setDuration(350);
        a3.setInterpolator(interpolator);
        a3.start();
        animations.add(a3);
        
        ObjectAnimator a4 = ObjectAnimator.ofFloat(field4, "translationX", parentWidth);
        a4.setDuration(490);
        a4.setInterpolator(interpolator);
        a4.start();
        animations.add(a4);
        
        ObjectAnimator a5 = ObjectAnimator.ofFloat(buttons, "translationX", parentWidth);
        a5.setDuration(612);
        a5.setInterpolator(interpolator);
        a5.start();
        animations.add(a5);
    }
    
    
    private void startIntroAnimations(){
        // 11 * 1000 / 20 is 550 ms for the rise; the whole view fades in over 1000 ms.
        final int animDuration = 11 * 1000 / 20;
        final int offset = res.s(30);
        final long normalDruration = 1 * 1000;
        
        ObjectAnimator a;
        
        a = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
        a.setDuration(normalDruration);
        a.start();
        
        // The first-page views rise from 30 scaled px below their place. These animators are not
        // recorded in animations, so a touch does not cancel them.
        a = ObjectAnimator.ofFloat(header, "translationY", offset, 0);
        a.setDuration(animDuration);
        a.start();
        
        a = ObjectAnimator.ofFloat(skin, "translationY", offset, 0);
        a.setDuration(animDuration);
        a.start();
        
        a = ObjectAnimator.ofFloat(lightning, "translationY", offset, 0);
        a.setDuration(animDuration);
        a.start();
        
        a = ObjectAnimator.ofFloat(chargers, "translationY", offset, 0);
        a.setDuration(animDuration);
        a.start();
    }
    

    private void alignHeaderContent(int percentTextSize){
        
        RelativeLayout.LayoutParams p =
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        percentageTextView.setLayoutParams(p);
        
        p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The time-left text goes under the percentage. Its width is reduced by 24 scaled px to
        // leave room for the point.
        p.addRule(RelativeLayout.BELOW, percentageTextView.getId());
        timeLeftTextView.setLayoutParams(p);
        timeLeftTextView.setMaxWidth(fieldWidth - res.s(24));
        
        // The point sits under the percentage and to the left of the time-left text, half a text
        // size down and 2 scaled px from it.
        p = new RelativeLayout.LayoutParams(res.s(POINT_SIZE), res.s(POINT_SIZE));
        p.addRule(RelativeLayout.BELOW, percentageTextView.getId());
        p.addRule(RelativeLayout.LEFT_OF, timeLeftTextView.getId());
        p.topMargin = percentTextSize / 2;
        p.rightMargin = res.s(2);
        point.setLayoutParams(p);
    }
    
    
    private View createChargingIndicator(int enabledId, int disabledId, int lm, int rm){
        Drawable d1 = res.getDrawable(enabledId);
        View v = new View(getContext());
        // The view takes the "on" drawable's intrinsic size and starts disabled, so the "off"
        // image shows until updateChargingIndicator enables it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                d1.getIntrinsicWidth(), d1.getIntrinsicHeight());
        lp.gravity = Gravity.CENTER;
        lp.leftMargin = res.s(lm);
        lp.rightMargin = res.s(rm);
        v.setLayoutParams(lp);
        v.setEnabled(false);
        
        StateListDrawable state = new StateListDrawable();
        // The enabled state is added before EMPTY_STATE_SET because the first matching state wins
        // and the empty set matches any state.
        state.addState(new int[]{ android.R.attr.state_enabled }, d1);
        Drawable d2 = res.getDrawable(disabledId);
        state.addState(EMPTY_STATE_SET, d2);
        Res.setBG(v, state);
        return v;
    }
    
    
    private void rotate(final float degree){
        // The skin pivots about its own center; the anticipate-overshoot curve with tension 1.62
        // swings it slightly back before the turn and past the end.
        RotateAnimation a = new RotateAnimation(0, degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        a.setInterpolator(new AnticipateOvershootInterpolator(1.62f));
        a.setDuration(ROTATE_DURATION);

        a.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation){
                // While turning, the skin takes no clicks, the view is disabled, drawing stops and
                // the skin is cached.
                skin.setClickable(false);
                isInAnim = true;
                setEnabled(false);
                skin.stopDrawing();
                Res.cacheView(skin);
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {}
            
            @Override
            public void onAnimationEnd(Animation animation) {
                post(new Runnable() {
                    public void run(){
                        // A RotateAnimation only transforms drawing, so after it ends the real
                        // orientation is committed with rotateSkin and the animation is cleared; a
                        // negative degree means vertical.
                        final boolean isVertical = degree < 0f;
                        skin.rotateSkin(isVertical);
                        skin.clearAnimation();
                        
                        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) skin.getLayoutParams();
                        // A vertical skin on a long screen is centered on batteryTopMargin using
                        // its width, e.g. 600 and 400 give 400. A horizontal skin is centered
                        // using its height.
                        if (isVertical){
                            // Not on a long screen, the skin is faded and turned back to
                            // horizontal, and its margin centers it between the header and one
                            // field row.
                            if (!isScreenLong){
                                positonBattery();
                                int m2 = parentHeight - (skin.getSkinHeight() + headerHeight + fieldHeight);
                                p.topMargin = headerHeight + m2 / 2;
                            } else{
                                p.topMargin = (int) (batteryTopMargin - skin.getSkinWidth() / 2f + 0.5f);
                            }
                        } else{
                            p.topMargin = (int) (batteryTopMargin - skin.getSkinHeight() / 2f + 0.5f);
                        }
                        
                        skin.setLayoutParams(p);
                        skin.setClickable(true);
                        isInAnim = false;
                        // Touch is re-enabled immediately, and the skin is uncached and starts
                        // drawing again.
                        enableTouch(0);
                        Res.uncacheView(skin);
                        skin.startDrawing();
                    }
                });
            }
        });
        skin.setAnimation(a);
        skin.startAnimation(a);
    }
    
    
    private void positonBattery(){
        // Fades the skin out over 200 ms, turns it horizontal while invisible, then fades it back
        // in over 200 ms.
        ObjectAnimator animO = ObjectAnimator.ofFloat(skin, "alpha", 1, 0);
        animO.setDuration(200);
        
        animO.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation){
                skin.rotateSkin(false);
                ObjectAnimator animO = ObjectAnimator.ofFloat(
                        skin, "alpha", 0, 1);
                animO.setDuration(200);
                animO.start();
            }
        });
        animO.start();
    }
}
