/*
 * Turns progress reports from the operation service into calls on the FileOperationDialogFragment
 * that started it.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class OperationResultReceiver extends ResultReceiver
{
	final FileOperationDialogFragment dialog;
	
	OperationResultReceiver(FileOperationDialogFragment dialog,Handler handler) {
		super(handler);
		this.dialog=dialog;
	}
	
	@Override
	public void onReceiveResult(int resultCode,Bundle resultData)
	{
		super.onReceiveResult(resultCode,resultData);
		// Other result codes are ignored.
		if (resultCode!=28382)
			return; //only progress reports are handled
		int finished=resultData.getInt("finished");
		int ok=resultData.getInt("successes");
		int total=resultData.getInt("total");
		String errorMsg=resultData.getString("error");
		String objectname=resultData.getString("objectname","");
		// The error is recorded before updateProgress runs, so the status of the final report
		// already counts it; objectname falls back to an empty string when absent.
		if (errorMsg!=null)
			dialog.addError(objectname,errorMsg);
		dialog.updateProgress(finished,ok,total,objectname);
	}
	
}
