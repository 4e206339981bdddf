/*
 * Scans a QR code with the camera, reads its text as a vCard and shows the contact's fields in a
 * dialog. The dialog has a button that opens the system contact editor filled in with those
 * fields. The camera runs between onResume and onPause, and each decoded result reaches
 * handleResult, which passes the text to showQrContent. The string fields hold the values the
 * dialog found, and the button's click handler reads them to build the insert intent. Cancelling
 * the dialog and launching the contact editor both leave through onBackPressed.
 */
package pt.aldalor.thesam.qrreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.Result;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Telephone;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import pt.aldalor.thesam.R;

public class QRreader extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    /**
     * Company, phone, email, address and job title for the contact intent. The initial empty
     * strings are what the intent carries for a property that no scanned card has set.
     */
    private String empresaS = "";
    private String numeroS = "";
    private String emailS = "";
    private String moradaS = "";
    private String cargoS = "";
    
    
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("qrdcode", "onresume called");
        // The camera opens on every resume and is released in onPause, so it is held only while
        // this activity is in front.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();          // Start camera
        mScannerView.setFlash(false);
        mScannerView.setAutoFocus(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
        Log.e("onpause", "qrcode pause");
    }

    @Override
    public void handleResult(Result rawResult) {
       
        Log.e("handler", rawResult.getText()); // Prints scan results
        Log.e("handler", rawResult.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

         showQrContent(rawResult.getText());
    }
    
    private void showQrContent(String message){
    	Dialog dialog = new Dialog(this);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.show_qr_contents);
    	dialog.setCancelable(true);
    	// Cancelling the dialog also leaves this activity through onBackPressed, instead of going
    	// back to scanning.
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener()  {

    	        @Override
    	        public void onCancel(DialogInterface dialogInterface) {
    	            Log.e("onpause", "dialog oncancel");
    	            onBackPressed();
    	        }
    	    });
    	dialog.show();
    	
    	Log.e("message", message);
    	
    	TextView usernameLabel = (TextView)dialog.findViewById(R.id.usernameLabel);
    	usernameLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);
    	TextView empresaLabel = (TextView)dialog.findViewById(R.id.empresaLabel);
    	empresaLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);
    	TextView cargoLabel = (TextView)dialog.findViewById(R.id.cargoLabel);
    	cargoLabel.setTypeface(usernameLabel.getTypeface(), Typeface.BOLD);
    	TextView userEmailLabel = (TextView)dialog.findViewById(R.id.emailLabel);
    	userEmailLabel.setTypeface(userEmailLabel.getTypeface(), Typeface.BOLD);
    	TextView phoneNumberLabel = (TextView)dialog.findViewById(R.id.phoneNumberLabel);
    	phoneNumberLabel.setTypeface(phoneNumberLabel.getTypeface(), Typeface.BOLD);

    	
    	TextView username = (TextView)dialog.findViewById(R.id.username);
    	TextView empresa = (TextView)dialog.findViewById(R.id.empresa);
    	TextView cargo = (TextView)dialog.findViewById(R.id.cargo);
    	TextView userEmail = (TextView)dialog.findViewById(R.id.email);
    	TextView phoneNumber = (TextView)dialog.findViewById(R.id.phoneNumber);
    	
    	Button button = (Button)dialog.findViewById(R.id.qr_button);
    	
    	// Only the first vCard in the text is used. first() gives null when no card can be parsed,
    	// which leads to the invalid-code branch below.
    	VCard vcard = Ezvcard.parse(message).first();
    	
    	if(vcard != null){
    		// Only the family name is used, both for the display and for the contact name, or the
    		// formatted name on a card without a structured name (vCard 4.0 requires only FN).
    		final String fullName = vcard.getStructuredName() != null ? vcard.getStructuredName().getFamily() : vcard.getFormattedName().getValue();
   		username.setText(fullName);
    	
    	// The organization's first value becomes the company, and any further units are ignored.
    	// Each optional value below is made visible only when it is present and not empty.
    	if(vcard.getOrganization() != null && !vcard.getOrganization().getValues().isEmpty()){
    		empresaS = vcard.getOrganization().getValues().get(0);
    		empresa.setText(empresaS);
    		empresa.setVisibility(View.VISIBLE);
    		empresaLabel.setVisibility(View.VISIBLE);
    	}
    	if(vcard.getTelephoneNumbers().size() > 0){
    		Telephone telephone = vcard.getTelephoneNumbers().get(0);
    		// vCard 4.0 may give the number as a tel: URI instead of text.
    		numeroS = telephone.getText() != null ? telephone.getText() : telephone.getUri().getNumber();
    		if(!numeroS.equals("")){
    		phoneNumber.setText(numeroS);
    		phoneNumber.setVisibility(View.VISIBLE);
    		phoneNumberLabel.setVisibility(View.VISIBLE);
    		}
    	}
    	if(vcard.getEmails().size() > 0){
    		emailS = vcard.getEmails().get(0).getValue();
    		if(!emailS.equals("")){
    		userEmail.setText(emailS);
    		userEmail.setVisibility(View.VISIBLE);
    		}
    	}
    	if(vcard.getTitles().size() > 0){
    		cargoS = vcard.getTitles().get(0).getValue();
    		if(!cargoS.equals("")){
	    		cargo.setText(cargoS);
	    		cargo.setVisibility(View.VISIBLE);
	    		cargoLabel.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	button.setVisibility(View.VISIBLE);
    	
    	button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the contacts app's insert screen for a new raw contact, filled with the
				// parsed values. The name is the family or formatted name chosen above.
				Intent contactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
					contactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
					contactIntent.putExtra(ContactsContract.Intents.Insert.NAME, fullName)
					.putExtra(ContactsContract.Intents.Insert.COMPANY, empresaS)
					.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, cargoS)
					.putExtra(ContactsContract.Intents.Insert.PHONE, numeroS)
					.putExtra(ContactsContract.Intents.Insert.EMAIL, emailS)
					.putExtra(ContactsContract.Intents.Insert.POSTAL, moradaS)
					.putExtra(ContactsContract.Intents.Insert.NOTES, "");
					// Request code 111 makes the override below close this activity right after
					// the editor is launched.
					startActivityForResult(contactIntent, 111);
					dialog.dismiss();
			}
    	});
    	}else{
    		// Without a vCard, the name label becomes the error text, and the name value and the
    		// button are hidden.
    		usernameLabel.setText("QRCode inválido: (formato para leitura: vCard)");
    		usernameLabel.setVisibility(View.VISIBLE);
    		username.setVisibility(View.GONE);
        	button.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
 

        if (requestCode == 111) {
            onBackPressed();
        }
    }
    
}
