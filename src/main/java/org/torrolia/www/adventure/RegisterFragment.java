/*
 * Builds the registration form, fills the region and city spinners, and reloads the school spinner
 * from GlobalClass whenever the city changes. When the schools table is missing or has another
 * version, it builds that table first. On the register button the fields are checked in a fixed
 * order and only the first failure is shown as a message. A complete form starts SendUserInfo and
 * GetUserInfo and then queues ShowResult, which compares what GlobalClass now holds with what was
 * sent. SchoolIDs is shared by LoadSchools and the click handler and runs parallel to the school
 * spinner's items.
 */
package org.torrolia.www.adventure;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.torrolia.www.adventure.service.GetUserInfo;
import org.torrolia.www.adventure.service.SendUserInfo;

/**
 * Registration form: name, region, city, school, class, e-mail and the policy check box. A complete
 * form is sent to the server, then the stored user is read back into GlobalClass.
 */
public class RegisterFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    // Region ID = position in GlobalClass.Regions + 1 and city ID = position in the city list + 1
    // (the schools data, assets cities/schools_1..3.txt, numbers its cities 1..3); 0 means none.
    private static final int CITIES_COUNT = 3;
    /**
     * Compared with the version GlobalClass reports for its schools table; any other value
     * rebuilds the table when the form opens.
     */
    private static final int SCHOOL_TABLE_VERSION = 1;

    private GlobalClass globalVariable;
    private MainActivity mainActivity;

    private EditText UserNameEdit, ClassNumberEdit, ClassLetterEdit, EmailEdit;
    private NDSpinner RegionSpinner, CitySpinner, SchoolSpinner;
    private CheckBox PolicyCheckBox;
    private Button RegisterButton;
    private TextView ResultText;

    /**
     * School IDs in the same order as the school spinner's items, so a spinner position indexes
     * straight into it; LoadSchools replaces the list each time it runs, and it starts empty.
     */
    private ArrayList<Integer> SchoolIDs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_fragment, container, false);
        globalVariable = (GlobalClass) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        UserNameEdit = view.findViewById(R.id.UserNameEdit);
        ClassNumberEdit = view.findViewById(R.id.ClassNumberEdit);
        ClassLetterEdit = view.findViewById(R.id.ClassLetterEdit);
        EmailEdit = view.findViewById(R.id.EmailEdit);
        RegionSpinner = view.findViewById(R.id.RegionSpinner);
        CitySpinner = view.findViewById(R.id.CitySpinner);
        SchoolSpinner = view.findViewById(R.id.SchoolSpinner);
        PolicyCheckBox = view.findViewById(R.id.PolicyCheckBox);
        ResultText = view.findViewById(R.id.ResultText);
        RegisterButton = view.findViewById(R.id.RegisterButton);
        RegisterButton.setOnClickListener(this);

        RegionSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, globalVariable.Regions));
        // Each city label is the item text plus a number from 1, so the third entry ends in 3,
        // matching city ID = position + 1.
        String[] Cities = new String[CITIES_COUNT];
        for (int i = 0; i < CITIES_COUNT; i++) {
            Cities[i] = getString(R.string.register_city_item) + " " + (i + 1);
        }
        CitySpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, Cities));

        // The table is built on the main thread by a Handler posted 300 ms later, so onCreateView
        // returns and the message can show before the build starts.
        if (!globalVariable.getSchoolTableCreated() || globalVariable.getSchoolTableVersion() != SCHOOL_TABLE_VERSION) {
            mainActivity.ShowMessage("create_table_text");
            new Handler().postDelayed(() -> {
                globalVariable.CreateSchoolsTable();
                LoadSchools();
                // The school list follows the chosen city, once the table exists.
                CitySpinner.setOnItemSelectedListener(this);
            }, 300);
        } else {
            LoadSchools();
            CitySpinner.setOnItemSelectedListener(this);
        }
        return view;
    }

    private void LoadSchools() {
        // The delayed build or a spinner callback can arrive after the fragment has left its
        // activity; then there is no context for the adapter and nothing is loaded.
        if (getContext() == null || !isAdded()) {
            return;
        }
        // GetSchools takes the city ID (position + 1) and returns two lists: index 0 holds the
        // school IDs and index 1 the names in the same order.
        ArrayList<ArrayList> Schools = globalVariable.GetSchools(CitySpinner.getSelectedItemPosition() + 1);
        SchoolIDs = (ArrayList<Integer>) Schools.get(0);
        SchoolSpinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, (ArrayList<String>) Schools.get(1)));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        LoadSchools();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.RegisterButton) {
            return;
        }
        String UserName = UserNameEdit.getText().toString().trim();
        String ClassNumber = ClassNumberEdit.getText().toString().trim();
        String ClassLetter = ClassLetterEdit.getText().toString().trim();
        String Email = EmailEdit.getText().toString().trim();
        // The position is -1 when the spinner has nothing selected, for example for a city with no
        // schools, so the check below tests both bounds against SchoolIDs.
        int SchoolPosition = SchoolSpinner.getSelectedItemPosition();

        if (UserName.equals("")) {
            mainActivity.ShowMessage("name_is_empty");
        } else if (SchoolPosition < 0 || SchoolPosition >= SchoolIDs.size()) {
            mainActivity.ShowMessage("school_is_empty");
        } else if (ClassNumber.equals("") || ClassLetter.equals("")) {
            mainActivity.ShowMessage("class_is_empty");
        } else if (Email.equals("")) {
            mainActivity.ShowMessage("email_is_empty");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(Email).matches()) {
            mainActivity.ShowMessage("email_incorrect");
        } else if (!PolicyCheckBox.isChecked()) {
            mainActivity.ShowMessage("policy_not_checked");
        } else {
            // The bounds check above guarantees that this position exists in SchoolIDs.
            int SchoolID = SchoolIDs.get(SchoolPosition);
            ResultText.setText(R.string.wait_text);
            // The button stays hidden while the requests run, so the form cannot be sent twice;
            // ShowResult makes it visible again.
            RegisterButton.setVisibility(View.GONE);
            // A new user is sent with the user ID "empty" (a registered one with its own, to update
            // it); GetUserInfo then reads the stored user, with its user ID, into GlobalClass.
            new SendUserInfo(globalVariable.getFirebaseUid(), globalVariable.getUserID(), UserName,
                    RegionSpinner.getSelectedItemPosition() + 1, CitySpinner.getSelectedItemPosition() + 1,
                    SchoolID, ClassNumber, ClassLetter, globalVariable.getFirebaseToken(), Email).execute();
            new GetUserInfo(mainActivity, globalVariable.getFirebaseUid(), globalVariable.getUserID(), false).execute();
            // execute() runs the tasks one after another on SERIAL_EXECUTOR, so this runs after
            // GetUserInfo has posted its reply, and the post lands after MainActivity.UserInfo.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> new Handler(Looper.getMainLooper()).post(
                    () -> ShowResult(UserName, SchoolID, ClassNumber, ClassLetter)));
        }
    }

    /**
     * The registration succeeded when GlobalClass now holds a user with the name, school and class
     * that were sent.
     */
    private void ShowResult(String UserName, int SchoolID, String ClassNumber, String ClassLetter) {
        // The posted check may run after the fragment was detached, in which case its views are
        // left untouched.
        if (getContext() == null || !isAdded()) {
            return;
        }
        RegisterButton.setVisibility(View.VISIBLE);
        // Success needs a user ID other than "empty" and an exact match of name, school ID, class
        // number and class letter, so a stored class letter that differs from the one sent counts
        // as a failure.
        if (!globalVariable.getUserID().equals("empty") && globalVariable.getUserName().equals(UserName)
                && globalVariable.getSelectedSchoolID() == SchoolID
                && globalVariable.getClassNumber().equals(ClassNumber) && globalVariable.getClassLetter().equals(ClassLetter)) {
            ResultText.setText(getString(R.string.register_done_text) + " " + globalVariable.getUserID());
            mainActivity.ShowMessage("success_text");
        } else {
            // Any mismatch is shown as the no-internet notice, since the server's reply is not
            // otherwise checked.
            ResultText.setText(R.string.no_internet_notification);
        }
    }
}
