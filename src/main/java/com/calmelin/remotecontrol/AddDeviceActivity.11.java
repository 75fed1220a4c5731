package com.calmelin.remotecontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;
import com.calmelin.communicator.DebugFlags;
import com.calmelin.communicator.helper.CommHelper;
import com.calmelin.communicator.helper.DeviceResultListener;
import com.calmelin.communicator.helper.FrameCodes;
import com.calmelin.communicator.packet.ExtendedPacket;
import com.calmelin.communicator.packet.GwCp;
import com.calmelin.communicator.packet.NvControlPoint;
import com.calmelin.communicator.packet.SessionHeader;
import com.calmelin.communicator.parameters.NvCpBaseInfo;
import com.calmelin.utils.FileLogger;
import com.calmelin.widget.dialog.ProgressDialogHelper;
import com.quanma.smarthome.R;

import java.util.ArrayList;

/**
 * Screen for adding codes to a device and its sub-devices. CommHelper reports results through the
 * DeviceResultListener callbacks, and each handler posts its dialog, toast and list changes
 * through runOnUiThread.
 */
public class AddDeviceActivity extends AppCompatActivity implements View.OnClickListener, DeviceResultListener,
    ButtonItemAdapter.ButtonItemClickListener, ButtonItemAdapter.ButtonItemLongClickListener {

  private static final boolean DEBUG = DebugFlags.debug; //是否打印测试log

  private byte mCurOperaState; //操作状态
  private byte mOperaAddStatus;//添加指令过程中涉及操作状态,每一个步骤都是一次请求
  private ExtendedPacket mTmpNvPara;//添加任务时用于保存中间或者失败重来时使用
  /**
   * Number of license-code retries still allowed during a firmware update.
   */
  private byte mUpdateFirmwareTimeOut;//升级超时，超过指定次数之后认为升级失败
  private CommHelper mCommHelper;
  private GwCp mTmpGwCp;//临时用于暂存
  private NvControlPoint mTmpNvCp;//临时用于暂存操作设备实体
  private ArrayList<SessionHeader> mSelectAbTypeList;//按钮关联子设备列表
  private NvCpBaseInfo mNvCpBaseInfo;  //设备临时信息的仓库
  private ButtonItemAdapter mDeviceAdapter;//子设备适配器
  /**
   * True only while a block posted by runOnUiThread is running.
   */
  private boolean IsOnUiThread;//是否正在UI线程中处理
  private long mTmpNvData;  //临时码型内容，学习码
  private int mIndex;       //子设备序号


  @Override
  public void HandleEditNvPara(short result, byte SubCmd, ExtendedPacket NvPara) {
    FileLogger.log("AddDeviceActivity", "HandleEditNvPara,result:" + result + ",SubCmd:" + SubCmd);
    // Results 0 and 7 both count as success. Result 14 means the user is offline: the keys are
    // reset and a refresh is scheduled after 1500 ms, and the progress dialog is left showing.
    if (result != 0 && result != 7) {
      if (result == 14) {
        FileLogger.log("AddDeviceActivity", "EditNvPara, user offline");
        mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
        mCommHelper.delayedRefresh(1500);
      } else {
        FileLogger.log("AddDeviceActivity", "Add or del NvPara failed");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            IsOnUiThread = true;
            Toast mToast;
            // Sub-commands 1 and 7 are code saves, so the toast reports a save failure. All other
            // sub-commands report a send failure.
            if (SubCmd == 1 || SubCmd == 7) {
              String content = getResources().getString(R.string.code);
              mToast = Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_fail, content) + ":" + result, Toast.LENGTH_SHORT);
            } else {
              mToast = Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.send_failed) + ":" + result, Toast.LENGTH_SHORT);
            }
            mToast.show();
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
            IsOnUiThread = false;
          }
        });

      }
    } else {
      Runnable runnable;
      // Sub-commands 3 and 9 clear a code, so the item is marked as empty and needing to be
      // learned again.
      if (SubCmd == 3 || SubCmd == 9) {
        runnable = new Runnable() {
          @Override
          public void run() {
            IsOnUiThread = true;
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
            Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.clear_success), Toast.LENGTH_SHORT).show();
            int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
            if (position >= 0 && position < mDeviceAdapter.getItemCount()) {
              mDeviceAdapter.setItemInfoAndColor(position, getResources().getString(R.string.empty_code_relearn), getResources().getColor(R.color.orange));
            }
            IsOnUiThread = false;
          }
        };

      } else if (SubCmd == 1 || SubCmd == 7 || SubCmd == 0
          || SubCmd == 2 || SubCmd == 8) {
        // A null mNvCpBaseInfo means the temporary data was cleared, so the reply is dropped
        // before any field is read.
        if (mNvCpBaseInfo == null) {
          FileLogger.log("AddDeviceActivity", "Data is clean");
          return;
        }
        if (DEBUG) {
          // Masking with 0xff keeps a negative byte from sign-extending, so byte -1 prints as 0xff
          // rather than 0xffffffff. No zero padding is added: 0x05 prints as 0x5.
          StringBuffer RfCode = new StringBuffer("0x" + Integer.toHexString(mTmpNvPara.body.code[0] & 0xff));
          for (int i = 1; i < mTmpNvPara.bodyLength; i++) {
            RfCode.append(",0x" + Integer.toHexString(mTmpNvPara.body.code[i] & 0xff));
          }
          FileLogger.log("AddDeviceActivity", "HandleEditNvPara,GwId:" + mTmpNvPara.sessionKey + ",NvId:" + mTmpNvPara.statusCode + ",CdType:" + mTmpNvPara.typeCode
              + ",NvData:" + mTmpNvPara.stamp + ",CodeType:" + mTmpNvPara.body.codeType + ",Code:" + RfCode.toString());
        }
        //建立码代表的实体对象
        if (mCommHelper.addNvPara(mTmpNvPara) < 0) {//保存码型
          // A negative result from addNvPara means the local code store is full.
          runnable = new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              FileLogger.log("AddDeviceActivity", "Add NvPara to local failed, over");
              ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
              Toast.makeText(AddDeviceActivity.this, R.string.error_nvpara_over, Toast.LENGTH_SHORT).show();
              IsOnUiThread = false;
            }
          };
        } else {
          // Only flags with 0x80 set and 0x100 clear go on to send the code to the gateway. Every
          // other combination returns here without dismissing the dialog or showing a toast.
          if ((mNvCpBaseInfo.flags & 0x100L) != 0 || (mNvCpBaseInfo.flags & 0x80L) == 0) {
            return;
          }

          long nvData = 0;
          int addState = 0;
          // With bit 10 set, addState is 1 and nvData stays 0. Otherwise nvData is the learned
          // code for devType 51, or the versionB of the current sub-device.
          if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
            addState = 1;
          } else {
            if (mNvCpBaseInfo.devType == 51) {
              nvData = mTmpNvData;
            } else {
              nvData = mSelectAbTypeList.get(mIndex).versionB;
            }
          }
          mCommHelper.sendGwShortsLong(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) addState, nvData, (short) -1);

          runnable = new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
              Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_success, getResources().getString(R.string.code)), Toast.LENGTH_SHORT).show();
              int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
              if (position >= 0 && position < mDeviceAdapter.getItemCount()) {
                mDeviceAdapter.setItemInfoAndColor(position, "", getResources().getColor(R.color.orange));
              }
              IsOnUiThread = false;

              // The duplicate check runs after the success toast and the list update, and only
              // adds a reminder dialog.
              if (mCommHelper.isDuplicateEntry(mTmpNvPara)) {
                showCheckOkDialog(R.string.reminder, R.string.rf_code_double_hint);
              }
            }
          };
        }
      } else {
        return;
      }
      runOnUiThread(runnable);
    }

  }

  @Override
  public void HandleFirmwareUpdateResult(short result) {
    FileLogger.log("AddDeviceActivity", "HandleFirmwareUpdateResult:" + result);
    if (result == 0) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage(R.string.updating_firmware);
          if (mTmpGwCp != null) {
            // Allows 15 retries. The first query fires after 30 s and each retry in
            // HandleGetGwLicCode waits 10 s, so failure is declared after about 30 + 15×10 = 180
            // s. The retry chain only runs while mCurOperaState is 1.
            mUpdateFirmwareTimeOut = 15;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                mCommHelper.requestGwLicCode(mTmpGwCp.gwId, (byte) 0x1);
              }
            }, 1000 * 30);
          }
          IsOnUiThread = false;
        }
      });
    } else {
      // Clearing the state makes HandleGetGwLicCode ignore later replies.
      mCurOperaState = 0;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
          Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.update_failed) + ":" + result, Toast.LENGTH_LONG).show();
          IsOnUiThread = false;
        }
      });
    }
  }

  @Override
  public void HandleGeneraParaContent(short result, byte SubCmd, ExtendedPacket NvPara) {
    FileLogger.log("AddDeviceActivity", "HandleGeneraParaContent, result:" + result + ",SubCmd:" + SubCmd + ",ParaSize:" + NvPara.bodyLength + ",CodeType:" + NvPara.body.codeType);
    if (DEBUG && NvPara != null) {
      StringBuffer RfCode = new StringBuffer("0x" + Integer.toHexString(NvPara.body.code[0] & 0xff));
      for (int i = 1; i < NvPara.bodyLength; i++) {
        RfCode.append(",0x" + Integer.toHexString(NvPara.body.code[i] & 0xff));
      }
      FileLogger.log("AddDeviceActivity", "RfCode:" + RfCode.toString());
    }
    if (result == 0) {
      // Sub-command 6 carries a fetched code. Any other successful sub-command is ignored here.
      if (SubCmd == 6) {
        mTmpNvPara = NvPara;
        // With bit 10 set, a single code is saved and the sub-device loop is not used.
        if (FrameCodes.hasBit10(mNvCpBaseInfo.flags)) {
          mOperaAddStatus = 6;
          FileLogger.log("AddDeviceActivity", "CustomCode,Size:" + mSelectAbTypeList.size());
          //建立码代表的实体对象
          if (mCommHelper.addNvPara(mTmpNvPara) < 0) {//保存码型
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                IsOnUiThread = true;
                String content = getResources().getString(R.string.code);
                Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_fail, content), Toast.LENGTH_SHORT).show();
                IsOnUiThread = false;
              }
            });
          }
          //设备字符刷新为空
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
              mDeviceAdapter.setItemInfoAndColor(position, "", getResources().getColor(R.color.orange));
              ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();

              IsOnUiThread = false;
            }
          });
        } else {
          if (mCommHelper.addNvPara(mTmpNvPara) < 0) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                IsOnUiThread = true;
                String content = getResources().getString(R.string.code);
                Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.save_something_fail, content), Toast.LENGTH_SHORT).show();
                IsOnUiThread = false;
              }
            });
          }
          // mIndex walks mSelectAbTypeList one reply at a time. With a list of size 3, the replies
          // for indexes 0, 1 and 2 leave mIndex at 3, which ends the loop and sets status 11. A
          // failed local save only shows a toast and does not stop the loop.
          mIndex++;
          if (mIndex < mSelectAbTypeList.size()) {
            byte type;
            if (mNvCpBaseInfo == null) {
              FileLogger.log("AddDeviceActivity", "Data is clean");
              return;
            } else {
              type = mNvCpBaseInfo.devType;
              // Status 3 marks a channel request for the next sub-device. Its reply comes back
              // here as sub-command 6.
              mOperaAddStatus = 3;
              mCommHelper.sendChannelCommand(mNvCpBaseInfo.gwId, mNvCpBaseInfo.nvId, (short) 0, mSelectAbTypeList.get(mIndex).versionB, type);
            }
          } else {
            FileLogger.log("AddDeviceActivity", "CustomCode,Size:" + mSelectAbTypeList.size());
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                IsOnUiThread = true;
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
                if (mDeviceAdapter != null) {
                  int position = mDeviceAdapter.indexOfId(mNvCpBaseInfo.nvId);
                  if (position >= 0 && position < mDeviceAdapter.getItemCount()) {
                    mDeviceAdapter.setItemInfoAndColor(position, "", getResources().getColor(R.color.orange));
                  }
                }
                IsOnUiThread = false;
              }
            });
            mOperaAddStatus = 11;
          }
        }
      }
    } else if (result == 14) {
      FileLogger.log("AddDeviceActivity", "GeneraParaContent, user offline");
      mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
      mCommHelper.delayedRefresh(1500);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          FileLogger.log("AddDeviceActivity", "CustomCode,Size:" + mSelectAbTypeList.size());
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
          Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.req_rfcode_failed) + ":" + result, Toast.LENGTH_SHORT).show();
          IsOnUiThread = false;
        }
      });
    }
  }

  @Override
  public void HandleGetGwLicCode(short result, int GwId, short Lic_code) {
    FileLogger.log("AddDeviceActivity", "HandleGetGwLicCode, result:" + result + ",GwId:" + GwId + ",Lic_code:" + Lic_code);
    Runnable runnable;
    if (result == 0) {
      runnable = new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          // State 1 means a firmware update is running. A license-code reply counts as the gateway
          // being back, and after 10 s sendIntCommand checks whether the update took effect.
          if (mCurOperaState == 1) {
            FileLogger.log("AddDeviceActivity", "Update firmware over, check whether the firmware has been updated successful");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                FileLogger.log("AddDeviceActivity", "Update firmware over _1  " + mCurOperaState);
                mCommHelper.sendIntCommand(GwId);
                ProgressDialogHelper.getInstance(AddDeviceActivity.this).showMessage(R.string.check_firmware_updated);
              }
            }, 10000);
          }
          IsOnUiThread = false;
        }
      };

    } else {
      if (mCurOperaState == 1) {
        // Each failed reply uses up one retry and asks again after 10 s. The return skips the
        // failure toast until the counter reaches 0.
        if (mUpdateFirmwareTimeOut > 0) {
          FileLogger.log("AddDeviceActivity", "Update firmware timeout, check later");
          mUpdateFirmwareTimeOut--;
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              mCommHelper.requestGwLicCode(GwId, (byte) 0x1);
            }
          }, 10000);
          return;
        }
        FileLogger.log("AddDeviceActivity", "Update firmware timeout, failed");
        mUpdateFirmwareTimeOut = 0;
        mCurOperaState = 0;
        runnable = new Runnable() {
          @Override
          public void run() {
            IsOnUiThread = true;
            Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.update_failed) + "!!", Toast.LENGTH_LONG).show();
            ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
            IsOnUiThread = false;
          }
        };
      } else {
        // Failed replies outside a firmware update are ignored.
        return;
      }

    }
    runOnUiThread(runnable);
  }

  @Override
  public void HandleGetNewNvId(short result, short nvId) {
    FileLogger.log("AddDeviceActivity", "HandleGetNewNvId:" + nvId + ",result:" + result);
    if (mNvCpBaseInfo == null) {
      FileLogger.log("AddDeviceActivity", "Data is clean");
      return;
    }
    if (result == 0) {
      if (mNvCpBaseInfo != null) {
        mNvCpBaseInfo.nvId = nvId;
        FileLogger.log("AddDeviceActivity", "Success get NvId,OperaStatus:" + mOperaAddStatus);
        FileLogger.log("AddDeviceActivity", "HandleGetNewNvId:" + mNvCpBaseInfo.flags);
        mTmpNvCp = mCommHelper.buildNvCp(mNvCpBaseInfo, (byte) 0, mSelectAbTypeList);
        short NvEntryId = mCommHelper.findNvEntryId(mTmpNvCp.cpType, mTmpNvCp.cpId);
        // A value of -1 means no entry exists for this cpType and cpId, so nothing is sent.
        if (NvEntryId == -1) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              IsOnUiThread = true;
              FileLogger.log("AddDeviceActivity", "error_data_2");
              Toast.makeText(AddDeviceActivity.this, R.string.error_data, Toast.LENGTH_LONG).show();
              IsOnUiThread = false;
            }
          });
        } else {
          // Flag 0x40 picks edit sub-command 7 instead of 1. HandleEditNvPara treats both 1 and 7
          // as a code save when it reports the reply.
          if ((mNvCpBaseInfo.flags & 0x40L) != 0) {
            mCommHelper.editNv((byte) 7, NvEntryId, mTmpNvCp);
          } else {
            mCommHelper.editNv((byte) 1, NvEntryId, mTmpNvCp);
          }
          // Status 9 marks that the edit request for the new entry has been sent.
          mOperaAddStatus = 9;
        }
      }
    } else if (result == 14) {
      FileLogger.log("AddDeviceActivity", "GetNewUserId, user offline");
      mCommHelper.setConfigKeys(mCommHelper.getAccountKey(), mCommHelper.getAccountToken());
      mCommHelper.delayedRefresh(1500);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          IsOnUiThread = true;
          Toast.makeText(AddDeviceActivity.this, getResources().getString(R.string.retry_later) + ":" + result, Toast.LENGTH_SHORT).show();
          ProgressDialogHelper.getInstance(AddDeviceActivity.this).dismiss();
          IsOnUiThread = false;
        }
      });
    }
  }

  @Override
  public void HandleGwRpInfo(short InfoType, byte[] GwInfo) {
    // GwInfo is read as zero-terminated. The length counts the bytes before the first 0, or the
    // whole array if there is none, so {'A','B',0,'C'} gives "AB".
    String info = "";
    int len = 0;
    for (byte b : GwInfo) {
      if (b == 0) {
        break;
      }
      len++;
    }
    switch (InfoType) {
      // Info type 1 is an add-success report. Any other type is shown with its number in front.
      case 1:
        info = new String(GwInfo, 0, len) + " " + getString(R.string.add_success);
        break;
      default:
        info = InfoType + " " + new String(GwInfo, 0, len);
        break;
    }
    FileLogger.log("AddDeviceActivity", "HandleGwRpInfo, info_type:" + InfoType + info);
    Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
  }

  /**
   * Restores the normal background of button 0, 1 or 2 when a message arrives with that what
   * value. Other values are ignored.
   */
  class ButtonResetHandler extends Handler {
    public ButtonResetHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      try {
        switch (msg.what) {
          case 0:
            mButton_0.setBackgroundResource(R.drawable.button_normal_shape_1);
            break;
          case 1:
            mButton_1.setBackgroundResource(R.drawable.button_normal_shape_1);
            break;
          case 2:
            mButton_2.setBackgroundResource(R.drawable.button_normal_shape_1);
            break;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
