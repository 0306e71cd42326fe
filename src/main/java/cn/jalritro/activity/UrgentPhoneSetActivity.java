/*
 * Lets the user view and edit a device's emergency contact numbers (slots 2 to 5), each paired
 * with a relation chosen from a drop-down popup. onCreate builds the save button and the shared
 * relation popup, then loadData fetches the current numbers and relation codes and fills the
 * fields. A relation button click records its slot in selectIndex before showing the popup, so a
 * later pick in the popup writes back to the button that opened it. On save, each phone/relation
 * pair is validated and posted, with getName and getChinaName converting between the displayed
 * Chinese labels and the server's relation codes.
 */
package cn.jalritro.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jalritro.R;
import cn.jalritro.util.HttpUtil;

import org.json.JSONObject;

/**
 * 紧急号码设置
 */
public class UrgentPhoneSetActivity extends BaseActivity {
    /**
     * Phone field N pairs with relation button N; the save request reads only pairs 2 to 5.
     */
    private EditText edtPhone1, edtPhone2, edtPhone3, edtPhone4, edtPhone5;
    private TextView textView1;
    private Button btnName1, btnName2, btnName3, btnName4, btnName5;
    /**
     * Slot (1 to 5) of the relation button that last opened the popup; written in onClick and read
     * by setName.
     */
    private int selectIndex;
    /**
     * One popup serves all five relation buttons, anchored under whichever was clicked.
     */
    PopupWindow pop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urgentphoneset);
        setTitleMessage("紧急号码设置");
        setBackButton();

        textView1.setText("紧急联系人号码1：（手表一键拨号号码）");

        setTitleButton("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first; if validate rejects slots 2 to 5, nothing is checked or
                // sent.
                if (!validate(new EditText[]{edtPhone2, edtPhone3, edtPhone4, edtPhone5})) {
                    return;
                }
                final String phone2 = edtPhone2.getText().toString().trim();
                final String phone3 = edtPhone3.getText().toString().trim();
                final String phone4 = edtPhone4.getText().toString().trim();
                final String phone5 = edtPhone5.getText().toString().trim();
                String name2 = btnName2.getText().toString().trim();
                String name3 = btnName3.getText().toString().trim();
                String name4 = btnName4.getText().toString().trim();
                String name5 = btnName5.getText().toString().trim();
                // The placeholder label means no relation was chosen, so it is cleared to empty
                // for the checks below.
                if (TextUtils.equals(name2, "选择关系")) {
                    name2 = "";
                }
                if (TextUtils.equals(name3, "选择关系")) {
                    name3 = "";
                }
                if (TextUtils.equals(name4, "选择关系")) {
                    name4 = "";
                }
                if (TextUtils.equals(name5, "选择关系")) {
                    name5 = "";
                }

                // Per slot, a phone with no relation stops the save with a toast, while a relation
                // with no phone is dropped. Toast numbers count from the second slot, so slot 2 is
                // reported as number 1. For example, an empty phone3 with 女儿 selected sends qing3
                // as "" and qingname3 as "".
                if (!TextUtils.isEmpty(phone2) && TextUtils.isEmpty(name2)) {
                    showShortToast("请选择亲情号码1关系！");
                    return;
                }
                if (!TextUtils.isEmpty(name2) && TextUtils.isEmpty(phone2)) {
                    name2 = "";
                }
                if (!TextUtils.isEmpty(phone3) && TextUtils.isEmpty(name3)) {
                    showShortToast("请选择亲情号码2关系！");
                    return;
                }
                if (!TextUtils.isEmpty(name3) && TextUtils.isEmpty(phone3)) {
                    name3 = "";
                }
                if (!TextUtils.isEmpty(phone4) && TextUtils.isEmpty(name4)) {
                    showShortToast("请选择亲情号码3关系！");
                    return;
                }
                if (!TextUtils.isEmpty(name4) && TextUtils.isEmpty(phone4)) {
                    name4 = "";
                }
                if (!TextUtils.isEmpty(phone5) && TextUtils.isEmpty(name5)) {
                    showShortToast("请选择亲情号码4关系！");
                    return;
                }
                if (!TextUtils.isEmpty(name5) && TextUtils.isEmpty(phone5)) {
                    name5 = "";
                }
                // Only slots with both phone and relation get the length check; a 10-digit phone2
                // with 儿子 stops the save here.
                if (!TextUtils.isEmpty(phone2) && !TextUtils.isEmpty(name2) && phone2.length() != 11) {
                    showShortToast("亲情号码1号码长度不对！");
                    return;
                }
                if (!TextUtils.isEmpty(phone3) && !TextUtils.isEmpty(name3) && phone3.length() != 11) {
                    showShortToast("亲情号码2号码长度不对！");
                    return;
                }
                if (!TextUtils.isEmpty(phone4) && !TextUtils.isEmpty(name4) && phone4.length() != 11) {
                    showShortToast("亲情号码3号码长度不对！");
                    return;
                }
                if (!TextUtils.isEmpty(phone5) && !TextUtils.isEmpty(name5) && phone5.length() != 11) {
                    showShortToast("亲情号码4号码长度不对！");
                    return;
                }
                // Final copies are needed because the anonymous callback cannot capture the
                // reassigned name variables.
                final String n2 = name2, n3 = name3, n4 = name4, n5 = name5;
                send(new BaseThreadCallBack() {
                    @Override
                    public String sendData() throws Exception {
                        // Empty slots are still sent, as empty phone and relation values.
                        params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
                        params.put("qing2", phone2);
                        params.put("qingname2", getName(n2));
                        params.put("qing3", phone3);
                        params.put("qingname3", getName(n3));
                        params.put("qing4", phone4);
                        params.put("qingname4", getName(n4));
                        params.put("qing5", phone5);
                        params.put("qingname5", getName(n5));
                        return HttpUtil.post("updateqingset", params);
                    }

                    @Override
                    public void handleSuccess(String result) throws Exception {
                        closeProgressDialog();
                        // The response must carry both "message" and "result"; getString throws if
                        // either key is missing. When isRelogin reports true for the message, no
                        // toast is shown and the screen stays open.
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.getString("message");
                        if (isRelogin(message)) {
                            return;
                        }
                        if (TextUtils.equals("ok", jsonObject.getString("result"))) {
                            showShortToast("紧急号码设置成功!");
                            finish();
                        } else {
                            message = "紧急号码设置失败";
                            showLongToast(message);
                        }
                    }

                    @Override
                    public void handleError(String message) {
                        closeProgressDialog();
                        showLongToast(message);
                    }

                    @Override
                    public void handleEmpty() {
                        showProgressDialog("正在提交数据...");
                    }
                });
            }
        });
        // The popup is built once and reused; it is not focusable-at-creation, then made focusable
        // below.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_urgentphoneset_item, null);
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // A background together with outside-touchable lets a tap outside the popup close it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        // The five relation rows report to this activity's onClick, which maps each row to a fixed
        // label.
        view.findViewById(R.id.tvName1).setOnClickListener(this);
        view.findViewById(R.id.tvName2).setOnClickListener(this);
        view.findViewById(R.id.tvName3).setOnClickListener(this);
        view.findViewById(R.id.tvName4).setOnClickListener(this);
        view.findViewById(R.id.tvName5).setOnClickListener(this);
        // Fetches the saved values right after setup, so the fields fill in asynchronously after
        // the screen appears.
        loadData();
    }

    @Override
    protected void loadData() {
        send(new BaseThreadCallBack() {
            @Override
            public String sendData() throws Exception {
                params.put("deviceid", HomeActivity.currentDevice.getDeviceid());
                return HttpUtil.post("getdeviceqingset", params);
            }

            @Override
            public void handleSuccess(String result) throws Exception {
                closeProgressDialog();
                JSONObject jsonObject = new JSONObject(result);
                // On "ok", each relation code is turned into its label; an unknown code shows the
                // placeholder.
                if (TextUtils.equals("ok", jsonObject.getString("result"))) {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    edtPhone2.setText(dataObject.getString("qing2"));
                    btnName2.setText(getChinaName(dataObject.getString("name2")));
                    edtPhone3.setText(dataObject.getString("qing3"));
                    btnName3.setText(getChinaName(dataObject.getString("name3")));
                    edtPhone4.setText(dataObject.getString("qing4"));
                    btnName4.setText(getChinaName(dataObject.getString("name4")));
                    edtPhone5.setText(dataObject.getString("qing5"));
                    btnName5.setText(getChinaName(dataObject.getString("name5")));
                } else {
                    // The server message is read but replaced by a fixed failure text before
                    // display.
                    String message = jsonObject.getString("message");
                    message = "获取数据失败!";
                    showLongToast(message);
                }
            }

            @Override
            public void handleError(String message) {
                closeProgressDialog();
                showLongToast(message);
            }

            @Override
            public void handleEmpty() {
                showProgressDialog("正在获取数据...");
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; the switch then handles relation buttons
        // and popup rows.
        super.onClick(v);
        // Button cases remember the slot and open the popup; row cases close it and apply their
        // label.
        switch (v.getId()) {
            case R.id.btnName1:
                selectIndex = 1;
                pop.showAsDropDown(btnName1);
                break;
            case R.id.btnName2:
                selectIndex = 2;
                pop.showAsDropDown(btnName2);
                break;
            case R.id.btnName3:
                selectIndex = 3;
                pop.showAsDropDown(btnName3);
                break;
            case R.id.btnName4:
                selectIndex = 4;
                pop.showAsDropDown(btnName4);
                break;
            case R.id.btnName5:
                selectIndex = 5;
                pop.showAsDropDown(btnName5);
                break;
            case R.id.tvName1:
                // Dismissing before setName keeps the popup closed even if no slot is selected.
                pop.dismiss();
                setName("儿子");
                break;
            case R.id.tvName2:
                pop.dismiss();
                setName("女儿");
                break;
            case R.id.tvName3:
                pop.dismiss();
                setName("儿媳");
                break;
            case R.id.tvName4:
                pop.dismiss();
                setName("女婿");
                break;
            case R.id.tvName5:
                pop.dismiss();
                setName("其他");
                break;
        }
    }

    /**
     * Writes the chosen label to the button at selectIndex; any value outside 1 to 5, such as 0
     * before the first popup, changes nothing.
     */
    public void setName(String name) {
        if (selectIndex == 1) {
            btnName1.setText(name);
        } else if (selectIndex == 2) {
            btnName2.setText(name);
        } else if (selectIndex == 3) {
            btnName3.setText(name);
        } else if (selectIndex == 4) {
            btnName4.setText(name);
        } else if (selectIndex == 5) {
            btnName5.setText(name);
        }
    }

    /**
     * Maps a server relation code to its display label, for example "daughterinlaw" to 女婿;
     * anything else, including null, yields the placeholder "选择关系".
     */
    public String getChinaName(String name) {
        return TextUtils.equals(name, "son") ? "儿子" : TextUtils.equals(name, "daughter") ? "女儿" : TextUtils.equals(name, "soninlaw") ? "儿媳" : TextUtils.equals(
                name, "daughterinlaw") ? "女婿" : TextUtils.equals(name, "others") ? "其他" : "选择关系";
    }

    /**
     * Inverse of getChinaName for the five labels, for example 儿媳 to "soninlaw"; the placeholder
     * or any other text yields "".
     */
    public String getName(String name) {
        return TextUtils.equals(name, "儿子") ? "son" : TextUtils.equals(name, "女儿") ? "daughter" : TextUtils.equals(name, "儿媳") ? "soninlaw" : TextUtils
                .equals(name, "女婿") ? "daughterinlaw" : TextUtils.equals(name, "其他") ? "others" : "";
    }
}
