package ru.evtevo.magicrunes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import java.util.Date;

import org.joda.time.DateTime;

import ru.evtevo.magicrunes.layout.CharmViewGroup;
import ru.evtevo.magicrunes.models.Charm;
import ru.evtevo.magicrunes.models.Formula;
import ru.evtevo.magicrunes.recievers.AlarmReciever;
import ru.evtevo.magicrunes.utils.Utils;
import ru.evtevo.magicrunes.views.FormulaImage;
import ru.evtevo.magicrunes.views.PeriodView;

/**
 * Composes a charm: its photo with the formulas on it, a pad for the active formula, more formulas
 * and the enchantment, which starts the charm's period.
 */
public class CharmActivity extends ActionBarActivity implements CharmViewGroup.OnEnchantListener {

    /**
     * How long an enchantment lasts.
     */
    public static final int CHARM_DAYS = 30;
    private static final int REQUEST_ADD_FORMULA = 501;

    private Charm charm;
    private CharmViewGroup charmView;
    private PeriodView periodView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charm);
        Utils.setUpBackButton(this);

        charmView = (CharmViewGroup) findViewById(R.id.charm);
        periodView = (PeriodView) findViewById(R.id.period);

        FormulaImage padSelector = (FormulaImage) findViewById(R.id.padSelector);
        padSelector.setFormula(this, Formula.emptyFormulaForPad()).setParameters(true, false, false, false);
        padSelector.setListener(new FormulaImage.FormulaImageListenerAbstract() {
            @Override
            public void onPadChange(FormulaImage image, Integer pad) {
                charmView.setActiveFormulaPad(pad);
            }
        });
        charmView.setPadSelector(padSelector);

        findViewById(R.id.addFormula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                charmView.saveAllFormulas();
                Intent intent = new Intent(CharmActivity.this, CategoriesActivity.class);
                intent.putExtra("EXTRA_CHARM_ID", charm.getId());
                startActivityForResult(intent, REQUEST_ADD_FORMULA);
            }
        });
        findViewById(R.id.enchant).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                charmView.enchant(CharmActivity.this, CharmActivity.this);
            }
        });

        showCharm();
    }

    private void showCharm() {
        charm = App.db.getCharmDao().getById(getIntent().getIntExtra("EXTRA_CHARM_ID", -1));
        setTitle(charm.getTitle());
        charmView.clean();
        charmView.setCharm(charm);
        charmView.setPhoto(charm.getPhotoInitialized(), null);
        for (Formula formula : App.db.getFormulaDao().getFormulasByIds(charm.getFormulas())) {
            charmView.addFormula(formula);
        }
        showPeriod();
    }

    private void showPeriod() {
        if (charm.isEnchanted() && charm.getTo() != null) {
            periodView.setVisibility(View.VISIBLE);
            periodView.setDates(charm.getFrom(), charm.getTo());
        } else {
            periodView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onEnchant(Charm charm) {
        Date from = new Date();
        Date to = new DateTime(from).plusDays(CHARM_DAYS).toDate();
        charm.setFrom(from);
        charm.setTo(to);
        App.db.getCharmDao().save(charm);
        this.charm = charm;

        Intent alarm = new Intent(this, AlarmReciever.class);
        alarm.putExtra(AlarmReciever.EXTRA_CHARM_TITLE_KEY, charm.getTitle());
        alarm.putExtra(AlarmReciever.EXTRA_CHARM_ID_KEY, charm.getId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, charm.getId(), alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, to.getTime(), pendingIntent);

        showPeriod();

        Intent share = new Intent(this, ShareActivity.class);
        share.putExtra("EXTRA_CHARM_ID", charm.getId());
        startActivity(share);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_FORMULA && resultCode == RESULT_OK) {
            showCharm();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
