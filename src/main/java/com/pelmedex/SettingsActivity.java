/*
 * Builds a settings screen entirely in code, with no layout resource. Two underlined links open
 * the privacy policy and user agreement pages in a browser, using the PRODUCT meta-data as the
 * page name. A feedback row with two text fields and a submit button follows. Submitting only
 * checks that both fields are non-empty, then shows a toast and closes the screen when they are.
 */
package com.pelmedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {
    private void buildUi() {
        // Sizes below are in dp and scaled by density. For example, 15 dp at density 2.0 becomes
        // 30 px.
        float density = this.getResources().getDisplayMetrics().density;
        LinearLayout contentPanel = new LinearLayout(this);
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        // Left padding of 15 dp and bottom padding of 100 dp; the top and right are zero.
        contentPanel.setPadding((int) (15 * density), 0, 0, (int) (100 * density));

        TextView tvProtocol = new TextView(this);
        tvProtocol.setText("查看隐私政策");
        tvProtocol.setPadding(0, (int) (15 * density), 0, 0);
        tvProtocol.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contentPanel.addView(tvProtocol);

        tvProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("devtag", "onclick");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The page name comes from the PRODUCT meta-data; a null result puts the text null
                // into the address.
                intent.setData(Uri.parse("http://product.example/privacy/" + getProductName(SettingsActivity.this) + ".html"));
                startActivity(intent);
            }
        });

        TextView tvProtocol2 = new TextView(this);
        tvProtocol2.setText("查看用户协议");
        tvProtocol2.setPadding(0, (int) (15 * density), 0, 0);
        tvProtocol2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contentPanel.addView(tvProtocol2);

        tvProtocol2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("devtag", "onclick");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://product.example/user/" + getProductName(SettingsActivity.this) + ".html"));
                startActivity(intent);
            }
        });


        TextView dev = new TextView(this);
        dev.setText("问题反馈");
        // The 80 top padding is raw pixels, not scaled by density like the other paddings.
        dev.setPadding(0, 80, 0, (int) (15 * density));
        contentPanel.addView(dev);
        LinearLayout devPanel = new LinearLayout(this);
        // A horizontal row holding a label, a text field, a second label and a second text field.
        devPanel.setOrientation(LinearLayout.HORIZONTAL);
        contentPanel.addView(devPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView problem = new TextView(this);
        problem.setText("问题描述：  ");
        devPanel.addView(problem);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same weighted params are used for both fields, so they split the row's leftover
        // width equally.
        lp.weight = 1;
        final EditText editText = new EditText(this);
        devPanel.addView(editText, lp);

        TextView contact = new TextView(this);
        contact.setText("   联系方式：  ");
        devPanel.addView(contact);

        final EditText et2 = new EditText(this);
        devPanel.addView(et2, lp);

        Button mSubmitBtn = new Button(this);
        mSubmitBtn.setText("提交");
        contentPanel.addView(mSubmitBtn);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Both fields must hold at least one character; their contents are not read beyond
                // this length check.
                if (editText.getText().length() > 0 && et2.getText().length() > 0) {
                    Toast.makeText(SettingsActivity.this, "提交成功，谢谢反馈", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(SettingsActivity.this, "请正确完整填写反馈信息", Toast.LENGTH_LONG).show();
                }

            }
        });

        setContentView(contentPanel);
    }

    /**
     * Same lookup as RSPlashActivity.getProductName: PRODUCT meta-data, or null if any exception
     * occurs.
     */
    public static String getProductName(Context context) {
        String productName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            productName = applicationInfo.metaData.getString("PRODUCT");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return productName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole UI is rebuilt on every onCreate.
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
