/*
 * Lets the user type a comment on the book whose id arrives as the "bookid" intent extra, and
 * sends it to the server through WebWrapper. The server reply is turned into a message code for
 * onHandleMessage. On success it shows a toast, sets RESULT_OK and finishes; on an error it shows
 * the server or network text and keeps the screen open. Back, whether from the key or the
 * on-screen arrow, asks for confirmation instead of leaving at once.
 */
package com.nornenex.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenex.account.Logger;
import com.nornenex.account.ToastUtil;
import com.nornenex.account.ActivityTransition;
import com.nornenex.view.autolayout.BottomAlertDialog2;
import com.nornenex.account.UserSession;
import com.nornenex.account.R;
import com.nornenex.app.base.XXSYActvityBase;
import com.nornenex.app.webservice.Entity;
import com.nornenex.app.webservice.WebWrapper;

public class XXSYPublishCommentActivity extends XXSYActvityBase {

	private static final Logger.LogConfig log = new Logger.LogConfig(){
		@Override
		public String tag(){
			return XXSYPublishCommentActivity.class.getSimpleName();
		}

		@Override
		public int logLevel(){
			return 0;
		}
	};
	
	private String bookId;
	private Entity.User user;
	private TextView sendButton;
	private ImageView backButton;
	private EditText commentInput;
	private TextView commentCountText;
	/**
	 * Android string resource ids serve here only as distinct message codes; they select cases in
	 * onHandleMessage and are never shown as text.
	 */
	private static final int MSG_PUBLISH_ERROR = android.R.string.copyUrl;
	private static final int MSG_CANCEL = android.R.string.cancel;
	private static final int MSG_PUBLISH_SUCCESS = android.R.string.copy;
	public boolean onHandleMessage(Message msg) {
		boolean bHandle = false;
		switch (msg.what) {
		case MSG_PUBLISH_SUCCESS: {
			Logger.info(log,"onHandleMessage: PUBLISH_COMMENT_RSP");
			ToastUtil.show(R.string.comment_success);
			setResult(Activity.RESULT_OK);
			finish();
			bHandle = true;
		}
		break;
		
		case MSG_PUBLISH_ERROR: {
			Logger.info(log,"onHandleMessage: PUBLISH＿COMMENT_ERROR_RSP");
			// msg.obj carries the text chosen in sendComment's callback: either the server's
			// message or the network error string.
			String errorMsg = (String) msg.obj;
			ToastUtil.show(errorMsg);
			bHandle = true;
		}
		break;
		
		default:
			bHandle = super.onHandleMessage(msg);
			break;
		}

		return bHandle;
	}

	@Override
	protected View getContentView() {
		return View.inflate(this, R.layout.publish_comment, null);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initViews must run before bindListeners, because bindListeners dereferences the fields
		// that initViews fills.
		initViews();
		bindListeners();
		initData();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.dialog_comment_title_send:
			sendComment();
			break;
		case R.id.dialog_comment_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Because super.onBackPressed is not called, the activity closes only through the dialog's
		// confirm button.
		showExitConfirm();
	}
	private void showExitConfirm(){
		try{
			final BottomAlertDialog2 dialog = new BottomAlertDialog2(
					this, R.string.wether_exit_comment, -1);
			final XXSYPublishCommentActivity self = this;
			dialog.setOnButtonClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int id = v.getId();
					switch (id) {
					case R.id.bottom_alert_dialog_confirm:
						dialog.cancel();
						self.finish();
						ActivityTransition.exitTransition(self);
						break;

					case R.id.bottom_alert_dialog_cancel:
						dialog.cancel();
						break;
					}

				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initViews() {
		sendButton = (TextView) findViewById(R.id.dialog_comment_title_send);
		backButton = (ImageView) findViewById(R.id.dialog_comment_back);
		commentCountText = (TextView) findViewById(R.id.comment_count_txt);
		commentInput = (EditText) findViewById(R.id.dialog_comment_layout_et_mycomt);
	}
	
	private void bindListeners(){
		sendButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		final XXSYPublishCommentActivity self = this;
		commentInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the current length after each change; for example, typing a fourth
				// character after "abc" formats 4 into the comment_count_input string.
				commentCountText.setText(String.format(self.getString(R.string.comment_count_input),s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	private void initData () {
		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookid");
		// The user is read once at launch, and sendComment sends that same user's Id.
		user = UserSession.getUser();
	}

	private void sendComment() {
		// The book id, user and text the screen holds go to the server, which refuses an empty
		// comment or a guest with a message; that message is shown as the error.
		WebWrapper.publishComment(new WebWrapper.PublishCommentReq(user.Id, bookId,
				commentInput.getText().toString()), new WebWrapper.PublishCommentCb() {
			@Override
			public void onPublishComment(int resultCode, WebWrapper.PublishCommentRsp rsp) {
				// Success needs all three conditions: a transport result of 0, a reply, and a
				// reply Code of 0. For example, resultCode 0 with rsp.Code 1 shows rsp.Message as
				// the error.
				if (resultCode == 0 && rsp != null && rsp.Code == 0) {
					sendMsg(MSG_PUBLISH_SUCCESS, null);
				} else {
					// When no reply came, the local network_error string is shown instead.
					sendMsg(MSG_PUBLISH_ERROR, rsp != null ? rsp.Message : getString(R.string.network_error));
				}
			}
		});
	}


}
