/*
 * Shows the in-app purchase options and starts the all-inclusive purchase through PurchaseManager.
 * onCreate creates the manager and connects it with onProductsUpdated as the callback. onResume
 * asks it to refresh entitlements, and a product update recreates the activity so the whole screen
 * reflects the new purchase state. The purchase button is disabled when the all-inclusive
 * entitlement is already present.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import billing.PurchaseManager;

import eu.brisario.photomap.pro.R;

import java.util.List;

public class InAppProductsDialogFragment extends DialogFragment
{
	private PurchaseManager billing;

	/**
	 * The purchases list is not inspected; a null activity means the fragment is detached, so
	 * nothing is recreated.
	 */
	private void onProductsUpdated(List purchases) {
		Activity activity=getActivity();
		if (activity==null)
			return;
		activity.recreate();
	}

	private void purchaseAllInclusive(View clickedView)
	{
		billing.queryUltimateDeal();
	}

	public static InAppProductsDialogFragment newInstance()
	{
		return new InAppProductsDialogFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		billing =new PurchaseManager(getActivity());
		billing.connect(this::onProductsUpdated);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View v=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_in_app_products,null);
		((TextView)v.findViewById(R.id.allInclusiveDescription)).setText(Html.fromHtml("<b>"+getResources().getString(R.string.title_all_inclusive)+"</b>: "+ getResources().getString(R.string.title_pro_features)+" &#65120; "+getResources().getString(R.string.title_remove_ads)));

		AlertDialog dialog=new AlertDialog.Builder(getActivity())
					.setView(v)
					.setPositiveButton(android.R.string.ok,null).create();
		// This check runs each time the dialog is built, so after a purchase has recreated the
		// activity the button shows as disabled.
		if (PurchaseManager.isAllInclusive(getActivity()))
			v.findViewById(R.id.allInclusive).setEnabled(false);
		else
			v.findViewById(R.id.allInclusive).setOnClickListener(this::purchaseAllInclusive);
		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		billing.refreshEntitlements();
	}
}
