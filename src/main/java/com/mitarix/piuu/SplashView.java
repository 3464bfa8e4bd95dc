/*
 * Splash overlay that loops a ten-frame animation and shows three messages in a TextView from the
 * inflated layout. startAnimation starts both the frame animation and a Timer whose ticks post
 * text updates to the UI thread through CoreActivity.instance. After the last message the timer
 * cancels itself, leaving that text on screen.
 */
package com.mitarix.piuu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nlq.yqh.gjw.R;

import java.util.Timer;
import java.util.TimerTask;

import strings.cipher.runtime.StringCipher;

public class SplashView extends FrameLayout {

    ImageView imageView;

    AnimationDrawable frameAnimation;

    /**
     * Shown in order, one per timer tick.
     */
    private final String[] messages = new String[]{
            StringCipher.decode("7093731b54c0a52a01085e3c78832d0caf382230f3651290918a51809364caa6"),
            StringCipher.decode("141db9a76ba44473cdd3d8d6af2733446dfdbc735338c70c42118367f565ad11"),
            StringCipher.decode("9e92f8e423d059caf577b4b61a01222c11ac0f15d38baca1621cfb7728025335")
    };
    private Timer timer;
    /**
     * Changed only inside the runnable posted to the UI thread, so ticks run one at a time on it.
     */
    private int messageIndex = 0;

    public SplashView(Context context) {
        super(context);
        inflateLayout(context);
        loadFrames(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.splash_bg, this);
        imageView = findViewById(R.id.splash_image_view);
    }

    private void loadFrames(Context context) {
        int[] frameIds = {
                R.drawable.l_0,
                R.drawable.l_1,
                R.drawable.l_2,
                R.drawable.l_3,
                R.drawable.l_4,
                R.drawable.l_5,
                R.drawable.l_6,
                R.drawable.l_7,
                R.drawable.l_8,
                R.drawable.l_9
        };

        frameAnimation = new AnimationDrawable();

        // 逐帧地将帧添加到动画中
        for (int frameId : frameIds) {
            Drawable frame = context.getDrawable(frameId);
            // 120 ms per frame, so one pass over the ten frames takes 1.2 s; the drawable keeps
            // repeating since oneshot is never set.
            frameAnimation.addFrame(frame, 120);
        }

        imageView.setImageDrawable(frameAnimation);
    }

    private void startMessageTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Activity activity = CoreActivity.instance;
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure, such as the layout having no R.id.text, is swallowed and
                        // that tick changes nothing.
                        try {
                            TextView textView = findViewById(R.id.text);
                            textView.setText(messages[messageIndex]);
                            messageIndex++;
                            // After the third message the index wraps to 0 and the timer is
                            // cancelled, so the text stops changing.
                            if (messageIndex >= messages.length) {
                                messageIndex = 0;
                                if (timer != null) {
                                    timer.cancel();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };

        // 创建Timer实例
        timer = new Timer();

        // First tick after 100 ms, then every 3000 ms: the messages appear at about 0.1 s, 3.1 s
        // and 6.1 s.
        timer.schedule(timerTask, 100, 3000);
    }

    /**
     * Called by CoreActivity.createSplash right after the view is added to the window.
     */
    public void startAnimation() {
        if (frameAnimation != null) {
            frameAnimation.start();
        }
        startMessageTimer();
    }

}
