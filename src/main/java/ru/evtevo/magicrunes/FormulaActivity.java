/*
 * Shows one formula, loaded by the id in the launching intent, and lets the user buy it or apply
 * it, then returns a result to the caller. With no widget id (charm mode), applying copies the
 * formula, appends the copy's id to the charm and saves the charm. If that charm has no photo, a
 * bottom panel slides up with four photo sources, and each source is started for a result.
 * onActivityResult attaches library photos directly, while camera and gallery images are first
 * saved as a new Photo, stored as a local resource and shown in a preview whose answer attaches or
 * deletes them. With a widget id, applying renders the formula to a PNG file and returns that
 * file's path. setButtons picks the buy or use button from the purchase state and runs again after
 * a purchase or a history restore.
 */
package ru.evtevo.magicrunes;

import ahoy.Ahoy;
import ahoy.modules.resources.ResourceDescriptor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.devtodev.core.DevToDev;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.models.Photo;
import ru.evtevo.magicrunes.models.Photo.SourceType;
import ru.evtevo.magicrunes.models.Purchasable;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.magicrunes.views.FormulaImage;

public class FormulaActivity extends BillableActivity {

	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult; only the
	 * library-photo code is public.
	 */
	public static final int REQUEST_PICK_PHOTO_SOCIAL_OR_WALLPAPERS = 301;
	private static final int REQUEST_PICK_PHOTO_GALLERY = 302;
	private static final int REQUEST_PICK_PHOTO_CAMERA = 303;
	private static final int REQUEST_VIEW_PHOTO = 310;

	private static final String TAG = FormulaActivity.class.getSimpleName();

	private View panel;
	private FormulaImage formulaView;
	private Formula formula;
	private Charm charm;
	/**
	 * Zero means charm mode; any other value switches the use button to widget mode and leaves
	 * charm null.
	 */
	private int widgetId;
	/**
	 * Kept in a field because the captured image is read back from this file only when the camera
	 * result arrives.
	 */
	private Uri cameraFileUri;
	/**
	 * Photo saved from the camera or gallery and awaiting the preview answer, which either
	 * attaches it to the charm or removes it.
	 */
	private Photo photoViewing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_formula);
		Utils.setUpBackButton(this);

		panel = findViewById(R.id.hidden_panel);
		formulaView = (FormulaImage) findViewById(R.id.formula);
		// A missing id falls back to -1, and formula is dereferenced below without a null check,
		// so the caller has to pass an id that resolves.
		formula = App.db.getFormulaDao().getById(getIntent().getIntExtra("EXTRA_FORMULA_ID", -1));
		widgetId = getIntent().getIntExtra("EXTRA_WIDGET_ID", 0);
		// The charm is loaded only in charm mode; in widget mode it stays null.
		if (widgetId == 0) {
			charm = App.db.getCharmDao().getById(getIntent().getIntExtra("EXTRA_CHARM_ID", -1));
		}

		// The title is the category's string resource in upper case; a category not listed here
		// clears the title.
		switch (formula.getCategory()) {
		case CAREER:
			setTitle(getString(R.string.formulas_C).toUpperCase());
			break;
		case CUSTOM:
			setTitle(getString(R.string.formulas_FA).toUpperCase());
			break;
		case HEALTH:
			setTitle(getString(R.string.formulas_H).toUpperCase());
			break;
		case LOVE:
			setTitle(getString(R.string.formulas_L).toUpperCase());
			break;
		case PROTECTION:
			setTitle(getString(R.string.formulas_P).toUpperCase());
			break;
		case SUCCESS:
			setTitle(getString(R.string.formulas_S).toUpperCase());
			break;

		default:
			setTitle(null);
		}

		setButtons();

		findViewById(R.id.btnWallpaper).setOnClickListener(getPhotoClickListener(SourceType.WALLPAPERS));
		findViewById(R.id.btnCamera).setOnClickListener(getPhotoClickListener(SourceType.CAMERA));
		findViewById(R.id.btnSocial).setOnClickListener(getPhotoClickListener(SourceType.SOCIAL));
		findViewById(R.id.btnPhone).setOnClickListener(getPhotoClickListener(SourceType.GALLERY));

		((TextView) findViewById(R.id.title)).setText(formula.getTitle());
		((TextView) findViewById(R.id.text)).setText(formula.getText());
		formulaView.setFormula(this, formula).setParameters(true, false, false, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		DevToDev.startSession();
	}

	@Override
	protected void onStop() {
		super.onStop();
		DevToDev.endSession();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;

		// Only custom formulas get the menu holding the remove item; returning false shows no
		// options menu for the others.
		if (formula.getCategory() == Formula.Category.CUSTOM) {
			getMenuInflater().inflate(R.menu.formula, menu);
			result = true;
		}

		return result;
	}

	/**
	 * Each call resets the visibility of both buttons and replaces their listeners, so it can run
	 * again after the purchase state changes.
	 */
	private void setButtons() {
		if (formula.isNotVisibleBecauseNotPurchased()) {
			findViewById(R.id.btnBuy).setVisibility(View.VISIBLE);
			findViewById(R.id.btnUse).setVisibility(View.GONE);
			findViewById(R.id.btnBuy).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					purchase(formula);
				}

			});

			((TextView) findViewById(R.id.price)).setText(formula.getPriceOrDefault());

			// Free-claim offer: when "shared" is set and "free_get" is still false, the buy
			// listener set above is replaced by one that unlocks the formula at no cost and shows
			// the free label.
			final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
			boolean shared = prefs.getBoolean("shared", false);
			boolean used = prefs.getBoolean("free_get", false);

			if (shared && !used) {
				findViewById(R.id.btnBuy).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setFormulaPurchased();
						// Records the single free claim, so later visits show the paid price
						// again.
						prefs.edit().putBoolean("free_get", true).apply();
					}

				});

				((TextView) findViewById(R.id.price)).setText(getString(R.string.free));
			}
		} else {
			findViewById(R.id.btnBuy).setVisibility(View.GONE);
			findViewById(R.id.btnUse).setVisibility(View.VISIBLE);
			findViewById(R.id.btnUse).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Charm mode: the charm receives the id of a fresh copy, not the id of the
					// formula shown.
					if (widgetId == 0) {
						// The field now points at the copy, so anything later on this screen acts
						// on the copy.
						formula = App.db.getFormulaDao().copy(formula);
						charm.addFormulaId(formula.getId());
						// A charm with no title yet takes its title and description from this
						// formula.
						if (charm.getTitle() == null) {
							charm.setTitle(formula.getTitle());
							charm.setDesc(formula.getDesc());
						}
						if (App.db.getCharmDao().createOrSave(charm)) {
							// Without a photo the user must choose one from the panel; a charm
							// that already has a photo returns at once.
							if (charm.getPhoto() == null) {
								togglePanel();
							} else {
								finishWithCharm();
							}
						}
					} else {
						finishWithWidget();
					}
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	private void togglePanel() {
		// Showing the panel also arms a one-shot tap on the main screen that closes it again;
		// hiding only plays the slide-down animation.
		if (panel.getVisibility() == View.GONE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
			// Raised so the panel draws above its sibling views.
			panel.bringToFront();
			panel.startAnimation(animation);
			panel.setVisibility(View.VISIBLE);
			findViewById(R.id.main_screen).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					togglePanel();
					// Cleared after one tap, so later taps on the main screen don't reopen the
					// panel.
					findViewById(R.id.main_screen).setOnClickListener(null);
				}

			});
		} else {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
			panel.startAnimation(animation);
			panel.setVisibility(View.GONE);
		}
	}

	private OnClickListener getPhotoClickListener(final SourceType type) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel is hidden before the chosen source is launched.
				togglePanel();

				if (type == SourceType.WALLPAPERS || type == SourceType.SOCIAL) {
					final Intent intent = new Intent(getApplicationContext(), PhotoListActivity.class);
					intent.putExtra("EXTRA_PHOTO_SOURCE_TYPE", type);
					startActivityForResult(intent, REQUEST_PICK_PHOTO_SOCIAL_OR_WALLPAPERS);
				} else if (type == SourceType.CAMERA) {
					// When no output URI can be prepared, the camera is simply not started.
					cameraFileUri = Utils.getOutputImageFileUri();
					if (cameraFileUri != null) {
						Intent captureImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
						startActivityForResult(captureImageIntent, REQUEST_PICK_PHOTO_CAMERA);
					}
				} else if (type == SourceType.GALLERY) {
					Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, REQUEST_PICK_PHOTO_GALLERY);
				}
			}
		};
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_PICK_PHOTO_SOCIAL_OR_WALLPAPERS:
			if (resultCode == Activity.RESULT_OK) {
				Photo photo = App.db.getPhotoDao().getById(data.getIntExtra("EXTRA_PHOTO_ID", -1));
				if (photo != null) {
					charm.setPhoto(photo);
					if (App.db.getCharmDao().save(charm)) {
						finishWithCharm();
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancelling on a charm that is not enchanted drops the last formula id, the one
				// just appended by the use button; the charm is not saved here.
				if (!charm.isEnchanted() && charm.getFormulas().size() > 0) {
					charm.getFormulas().remove(charm.getFormulas().size() - 1);
				}
			}
			break;
		case REQUEST_PICK_PHOTO_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				photoViewing = new Photo();
				photoViewing.setSourceType(SourceType.CAMERA);
				try {
					if (App.db.getPhotoDao().save(photoViewing)) {
						// The Photo record is saved first, then the bytes read from the camera
						// file are stored under its full bitmap name, and only then does the
						// preview open.
						Ahoy.resources.store(ResourceDescriptor.withLocal(photoViewing.getFullBitmapName()), Utils.toByteArray(getContentResolver().openInputStream(cameraFileUri)));
						viewPhoto(photoViewing);
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Selected file not found", e);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (!charm.isEnchanted() && charm.getFormulas().size() > 0) {
					charm.getFormulas().remove(charm.getFormulas().size() - 1);
				}
			}
			break;
		case REQUEST_PICK_PHOTO_GALLERY:
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = data.getData();

				photoViewing = new Photo();
				photoViewing.setSourceType(SourceType.GALLERY);
				try {
					if (App.db.getPhotoDao().save(photoViewing)) {
						Ahoy.resources.store(ResourceDescriptor.withLocal(photoViewing.getFullBitmapName()), Utils.toByteArray(getContentResolver().openInputStream(selectedImage)));
						viewPhoto(photoViewing);
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Selected file not found", e);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (!charm.isEnchanted() && charm.getFormulas().size() > 0) {
					charm.getFormulas().remove(charm.getFormulas().size() - 1);
				}
			}
			break;
		case REQUEST_VIEW_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				// Accepting the preview attaches the saved photo and returns the charm; cancelling
				// deletes the Photo record created for it.
				charm.setPhoto(photoViewing);
				if (App.db.getCharmDao().save(charm)) {
					finishWithCharm();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (photoViewing != null)
					App.db.getPhotoDao().remove(photoViewing);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onProductPurchased(Purchasable product, TransactionDetails details) {
		// Any purchase completed on this screen unlocks the current formula, whatever the product.
		setFormulaPurchased();
	}

	/**
	 * Redraws the formula view, persists the flag and swaps the buy button for the use button.
	 */
	private void setFormulaPurchased() {
		formula.setPurchased(true);
		findViewById(R.id.formula).postInvalidate();

		App.db.getFormulaDao().save(formula);

		setButtons();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.remove:
			// Removing a custom formula closes with RESULT_CANCELED, the same result as the home
			// button.
			App.db.getFormulaDao().remove(formula);
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Only the charm id goes back; the caller reloads the charm from the database.
	 */
	private void finishWithCharm() {
		Intent data = new Intent();
		data.putExtra("EXTRA_CHARM_ID", charm.getId());
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	private void finishWithWidget() {
		try {
			// The PNG goes to a file named from the widget id, formula id and pad, and its
			// absolute path is returned; on an IO error App.handle receives it and the activity
			// stays open.
			byte[] bitmap = formulaView.getWidgetPNG(0, 0);
			File file = Utils.widgetFile(this, widgetId, formula.getId(), formulaView.getPad());
			Utils.writeToFile(this, bitmap, file);
			Intent data = new Intent();
			data.putExtra("EXTRA_WIDGET_FILE", file.getAbsolutePath());
			setResult(Activity.RESULT_OK, data);
			finish();
		} catch (IOException e) {
			App.handle(e);
		}
	}

	@Override
	public void onPurchaseHistoryRestored() {
		super.onPurchaseHistoryRestored();
		// Restored purchases can unlock this formula, so the view is redrawn and the buttons are
		// recomputed.
		findViewById(R.id.formula).postInvalidate();
		setButtons();
	}

	private void viewPhoto(Photo photo) {
		Intent intent = new Intent(this, PhotoViewActivity.class);
		intent.putExtra("EXTRA_PHOTO_ID", photo.getId());
		// The preview's answer comes back under REQUEST_VIEW_PHOTO and settles photoViewing.
		startActivityForResult(intent, REQUEST_VIEW_PHOTO);
	}

}
