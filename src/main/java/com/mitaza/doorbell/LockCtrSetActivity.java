/*
 * Lets the user view and change a doorbell's lock settings: the delay value, whether unlocking
 * during live monitoring is allowed, and the six-digit lock password. On create it disables the
 * controls, shows a progress dialog and asks the camera for its lock configuration. When the reply
 * arrives, receiveIOCtrlData fills the fields and re-enables the controls. Every keypad button in
 * the password dialog routes to onClick, which edits whichever of the dialog's three fields has
 * focus and, on confirm, keeps the passwords. A menu selection packs all fields into a set request
 * plus a follow-up get request, and a successful reply clears the password flag and fetches the
 * settings again.
 */
package com.mitaza.doorbell;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.extcmd.ZILINKEXTCMD;
import com.mitaza.doorbell.modle.SendCamAsyTask;

public class LockCtrSetActivity extends BaseActivity implements BaseActivity.CamCtrlData, View.OnClickListener{

    /**
     * Offers the values in dalytimes; the selected value is copied into lockTime by the listener
     * set in onCreate.
     */
    private Spinner lockdaly;
    private RadioGroup lockClass;
    private RadioButton normalOpen;
    private RadioGroup monitorUnlock;
    private RadioButton monitorOpen;
    private RadioButton monitorColse;
    private Button pwdSet;
    private EditText oldEditext;
    private EditText newEditext;
    private EditText confirmEditext;
    /**
     * Rebuilt on every press of pwdSet; onClick uses it to cancel or dismiss the dialog.
     */
    private AlertDialog dialog=null;
    /**
     * Both passwords stay null until a dialog is confirmed with valid input. On save, a null
     * password is sent as a single zero byte.
     */
    private String mOldPwd;
    private String mNewPwd;
    /**
     * Set true only after the lock configuration reply has been handled. Until then a menu save
     * sends nothing; volatile makes the write visible to whichever thread reads it.
     */
    private volatile boolean isGetParam;
    /**
     * Holds the device's lock type once the reply arrives. Nothing on this screen changes it, so a
     * save sends back the value that was read.
     */
    private int lockType=1;
    /**
     * Starts at 5 and is replaced by the device value, then by each spinner selection.
     */
    private int lockTime=5;
    /**
     * This is 1 only after the password dialog was confirmed with valid input. Cancel, or the
     * doorbell accepting the change, sets it back to 0.
     */
    private int mdpwdEnable=0;
    /**
     * 1 when the monitor-unlock open button is checked, 0 when close is checked.
     */
    private int liveUnLockEnable=0;
    /**
     * Index i holds i+1, so a spinner position is the value minus one; for example, position 4 is
     * 5.
     */
    private Integer[] dalytimes ={1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_ctr_set);
        lockdaly=(Spinner)findViewById(R.id.lock_ctr_daly_time);
        lockClass=(RadioGroup)findViewById(R.id.lock_class_radio);
        normalOpen=(RadioButton)findViewById(R.id.normal_open);
        monitorUnlock=(RadioGroup)findViewById(R.id.monitor_unlock_radio);
        monitorOpen=(RadioButton)findViewById(R.id.monitor_unlock_open);
        monitorColse=(RadioButton)findViewById(R.id.monitor_unlock_close);
        pwdSet=(Button)findViewById(R.id.pwd_set);


        // 参数获取前禁用
        lockdaly.setEnabled(false);
        lockClass.setEnabled(false);
        normalOpen.setEnabled(false);
        monitorUnlock.setEnabled(false);
        monitorOpen.setEnabled(false);
        monitorColse.setEnabled(false);
        pwdSet.setEnabled(false);
        // Without a camera no request goes out, isGetParam stays false, and the controls stay
        // disabled.
        if(myCamera != null) {
            // The delayed task is a timeout that runs after 10000 ms unless a matching reply
            // removes it first.
            showProgressDialog(this, R.string.tips_get_info);
            ((DoorBellApp) getApplication()).handler.postDelayed(runnable, 10000);
            //获取锁参数
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG, null));
        }
        lockdaly.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, dalytimes));
        lockdaly.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // For example, position 9 gives lockTime 10.
                lockTime = dalytimes[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        monitorUnlock.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id leaves liveUnLockEnable unchanged.
                if(checkedId==monitorOpen.getId()){
                    liveUnLockEnable=1;
                }else if(checkedId==monitorColse.getId()){
                    liveUnLockEnable=0;
                }
            }
        });
        pwdSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click inflates a fresh dialog and rebinds the three EditText fields, so
                // onClick and its helpers always work on the latest dialog's fields.
                AlertDialog.Builder builder=new AlertDialog.Builder(LockCtrSetActivity.this);
                View view=getLayoutInflater().inflate(R.layout.pwd_dialog,null);
                oldEditext=(EditText)view.findViewById(R.id.old_pwd);
                newEditext=(EditText)view.findViewById(R.id.new_pwd);
                confirmEditext=(EditText)view.findViewById(R.id.confirm_pwd);
                CheckBox checkBox=(CheckBox)view.findViewById(R.id.checkbox);
                // TYPE_NULL keeps the soft keyboard from editing these fields, so digits enter
                // only through the dialog's buttons and inputEditText.
                oldEditext.setInputType(InputType.TYPE_NULL);
                newEditext.setInputType(InputType.TYPE_NULL);
                confirmEditext.setInputType(InputType.TYPE_NULL);
                Button bt1=(Button)view.findViewById(R.id.one);
                Button bt2=(Button)view.findViewById(R.id.two);
                Button bt3=(Button)view.findViewById(R.id.three);
                Button bt4=(Button)view.findViewById(R.id.four);
                Button bt5=(Button)view.findViewById(R.id.five);
                Button bt6=(Button)view.findViewById(R.id.six);
                Button bt7=(Button)view.findViewById(R.id.seven);
                Button bt8=(Button)view.findViewById(R.id.eight);
                Button bt9=(Button)view.findViewById(R.id.nine);
                Button bt0=(Button)view.findViewById(R.id.zero);
                Button reset=(Button)view.findViewById(R.id.reset);
                Button delete=(Button)view.findViewById(R.id.backsapce);
                Button cansel=(Button)view.findViewById(R.id.cancel);
                Button confirm=(Button)view.findViewById(R.id.confirm);
                // All keypad, reset, backspace, cancel and confirm buttons go to this activity's
                // onClick, which tells them apart by view id.
                bt1.setOnClickListener(LockCtrSetActivity.this);
                bt2.setOnClickListener(LockCtrSetActivity.this);
                bt3.setOnClickListener(LockCtrSetActivity.this);
                bt4.setOnClickListener(LockCtrSetActivity.this);
                bt5.setOnClickListener(LockCtrSetActivity.this);
                bt6.setOnClickListener(LockCtrSetActivity.this);
                bt7.setOnClickListener(LockCtrSetActivity.this);
                bt8.setOnClickListener(LockCtrSetActivity.this);
                bt9.setOnClickListener(LockCtrSetActivity.this);
                bt0.setOnClickListener(LockCtrSetActivity.this);
                reset.setOnClickListener(LockCtrSetActivity.this);
                delete.setOnClickListener(LockCtrSetActivity.this);
                cansel.setOnClickListener(LockCtrSetActivity.this);
                confirm.setOnClickListener(LockCtrSetActivity.this);
                // Checked shows the digits in plain text and unchecked masks them, applied to all
                // three fields at once.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(!isChecked){
                            oldEditext.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            newEditext.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            confirmEditext.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }else {
                            oldEditext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            newEditext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            confirmEditext.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        }

                        // Only the focused field is rewritten, with its text trimmed and the
                        // cursor placed at the end. An empty field is left alone.
                        if(oldEditext.hasFocus()){
                            String content=oldEditext.getText().toString().trim();
                            if(content.length()==0)
                                return;
                            oldEditext.setText(content);
                            oldEditext.setSelection(content.length());

                        }else if(newEditext.hasFocus()){
                            String content=newEditext.getText().toString().trim();
                            if(content.length()==0)
                                return;
                            newEditext.setText(content);
                            newEditext.setSelection(content.length());

                        }else if(confirmEditext.hasFocus()){
                            String content=confirmEditext.getText().toString().trim();
                            if(content.length()==0)
                                return;
                            confirmEditext.setText(content);
                            confirmEditext.setSelection(content.length());
                        }

                    }
                });
                builder.setView(view);
                // Kept in the field so the cancel and confirm cases in onClick can close it.
                dialog=builder.create();
                dialog.show();

            }
        });

    }
    @Override
    public void showBackUp(Toolbar toolbar, ActionBar actionBar){
        //toolbar设置
        toolbar.setTitle("");//不设置title,只是用来填充toolbar空间
        ((TextView)toolbar.findViewById(R.id.title)).setText(R.string.lock_set);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white );
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                removeHandlerCallBack(runnable);
                finish();
            }
        });
    }

    @Override
    public void registerIOTCListener() {
        super.registerIOTCListener(this);
    }

    @Override
    public void unregisterIOTCListener() {
        super.unregisterIOTCListener(this);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, int cmd, int subCmd, byte[] data) {
        if(camera == myCamera){
            if(avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG){
                // A reply arrived, so the 10000 ms timeout is cancelled.
                removeHandlerCallBack(runnable);
                // The reply carries the lock type and the delay as little-endian ints at offsets
                // 24 and 28.
                lockType =Packet.byteArrayToInt_Little(data,24);
                lockTime =Packet.byteArrayToInt_Little(data,28);
                // The monitor-unlock flag comes from deviceInfo, not from this reply's bytes.
                liveUnLockEnable= deviceInfo.liveUnLockEnable;
                // Every get reply checks the normal-open button, whatever lockType holds.
                lockClass.check(normalOpen.getId());
                // Checking a radio button also runs the group's listener, which writes the same 0
                // or 1 back. A value other than 0 or 1 leaves both buttons as they were.
                if(liveUnLockEnable==1){
                    monitorUnlock.check(monitorOpen.getId());
                }else if(liveUnLockEnable==0){
                    monitorUnlock.check(monitorColse.getId());
                }
                // Only 1..30 maps to a spinner position; for example, 7 selects position 6. A
                // value such as 0 keeps lockTime at 0 and leaves the spinner where it was, so a
                // save sends 0 unless the user picks a value.
                if(lockTime>=1&&lockTime<=30)
                     lockdaly.setSelection(lockTime-1);
                 lockdaly.setEnabled(true);
                lockClass.setEnabled(true);
                normalOpen.setEnabled(true);
                monitorUnlock.setEnabled(true);
                monitorOpen.setEnabled(true);
                monitorColse.setEnabled(true);
                pwdSet.setEnabled(true);
                // From here on, the menu can send a save.
                isGetParam=true;

            }else if(avIOCtrlMsgType == ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_RESP && cmd == ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS && subCmd == ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG){
                removeHandlerCallBack(runnable);
                // A result of 0 at offset 4 means the doorbell accepted the settings; any other
                // value counts as a failure.
                int result=Packet.byteArrayToInt_Little(data,4);
                if(0==result){
                    // Clearing the flag means a later save does not resend the password change.
                    // The re-fetch then updates the screen with the stored values, while the
                    // activity stays open.
                    mdpwdEnable=0;
                    //获取锁参数
                    if(myCamera != null)
                        new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG, null));
                    Toast.makeText(this,getResources().getString(R.string.tips_set_seccuss),Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this,getResources().getString(R.string.tips_set_fail),Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.one:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.two:
                inputEditText(((Button)v).getText().toString());

                break;
            case R.id.three:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.four:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.five:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.six:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.seven:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.eight:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.nine:

                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.zero:
                inputEditText(((Button)v).getText().toString());
                break;
            case R.id.reset:
                // Clears only the field that has focus.
                resetEditContent();
                break;
            case R.id.backsapce:
                deleteEditContent();
                break;
            case R.id.cancel:
                // Clearing the flag makes a later save send the password fields as disabled.
                // mOldPwd and mNewPwd still keep any earlier values.
                mdpwdEnable=0;
                dialog.cancel();
                break;
            case R.id.confirm:
                // The trimmed text of all three fields is checked before anything is stored.
                String oldPwd=oldEditext.getText().toString().trim();
                String newPwd=newEditext.getText().toString().trim();
                String confirmPwd=confirmEditext.getText().toString().trim();

                // All three must have exactly six characters. For example, old 123456 with new and
                // confirm both 654321 passes. A five-digit old password shows the six-digit hint,
                // and the dialog stays open.
                if(oldPwd.length()==6&& newPwd.length()==6&&confirmPwd.length()==6){
                    // When new and confirm differ, nothing is stored and the dialog stays open for
                    // correction.
                    if(!newPwd.equals(confirmPwd)){
                        Toast.makeText(this,getResources().getString(R.string.new_pwd_diffrent),Toast.LENGTH_SHORT).show();
                        break;
                    }
                    mOldPwd=oldPwd;
                    mNewPwd=newPwd;
                    // The passwords are not sent here; they go out with the next menu save.
                    mdpwdEnable=1;
                    dialog.dismiss();


                }else{

                    Toast.makeText(this,getResources().getString(R.string.input_six_pwd),Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(isGetParam&&myCamera != null)
            new SendCamAsyTask(myCamera, ZILINKEXTCMD.IOTYPE_USER_IPCAM_SET_EXT_REQ, ZILINKEXTCMD.IOTYPE_USER_IPCAM_GET_EXT_REQ)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_SET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG, ZILINKEXTCMD.ZILINKDBELLDATALOCKCFG.parseContent(lockType, lockTime, liveUnLockEnable, mdpwdEnable, mOldPwd == null ? new byte[]{0} : mOldPwd.getBytes(), mNewPwd == null ? new byte[]{0} : mNewPwd.getBytes())),
                            ZILINKEXTCMD.SMSGAVIOCTRLSMSGEXT.parseContent(ZILINKEXTCMD.MITAZA_DBELL_GET_PARAMS, ZILINKEXTCMD.MITAZA_DBELL_PARAMS_LOCKCFG, null));

        return super.onOptionsItemSelected(item);
    }
    /**
     * Appends to the focused field only while its trimmed length is under 6. For example, "12345"
     * plus "6" becomes "123456", and a further digit is ignored.
     */
    private void inputEditText(String text) {

        if(oldEditext.hasFocus()){
            String content=oldEditext.getText().toString().trim();
            if(content.length()<6)
                oldEditext.append(text);

        }else if(newEditext.hasFocus()){
            String content=newEditext.getText().toString().trim();
            if(content.length()<6)
                newEditext.append(text);
        }else if(confirmEditext.hasFocus()){
            String content=confirmEditext.getText().toString().trim();
            if(content.length()<6)
                confirmEditext.append(text);
        }
    }
    /**
     * Drops the last character of the focused field's trimmed text and moves the cursor to the
     * end; for example, "1234" becomes "123" with the cursor at 3. An empty field returns at once.
     */
    private void deleteEditContent() {
        if(oldEditext.hasFocus()){
            String content=oldEditext.getText().toString().trim();
            if(content.length()==0)
                return;
            content=content.substring(0,content.length()-1);
            oldEditext.setText(content);
            oldEditext.setSelection(content.length());

        }else if(newEditext.hasFocus()){
            String content=newEditext.getText().toString().trim();
            if(content.length()==0)
                return;
            content=content.substring(0,content.length()-1);
            newEditext.setText(content);
            newEditext.setSelection(content.length());
        }else if(confirmEditext.hasFocus()){
            String content=confirmEditext.getText().toString().trim();
            if(content.length()==0)
                return;
            content=content.substring(0,content.length()-1);
            confirmEditext.setText(content);
            confirmEditext.setSelection(content.length());
        }
    }

    private void resetEditContent() {
        if(oldEditext.hasFocus()){
            oldEditext.setText("");
        }else if(newEditext.hasFocus()){
            newEditext.setText("");
        }else if(confirmEditext.hasFocus()){
            confirmEditext.setText("");
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        removeHandlerCallBack(runnable);
    }
}
