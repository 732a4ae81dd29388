/*
 * Robolectric tests of the car settings: adding, deleting and editing a car from
 * SettingListActivity rows, the ten-car limit, and filtering in the model picker. Each test starts
 * with three cars both in the backend record and in the local table. After every change it checks
 * that the two stores match, each rendered as one "number/model " string per car.
 */
package com.car.chat;

import static com.car.chat.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;

import com.quickblox.internal.module.custom.request.QBCustomObjectRequestBuilder;
import com.quickblox.module.custom.QBCustomObjects;
import com.quickblox.module.custom.result.QBCustomObjectLimitedResult;
import com.quickblox.module.users.model.QBUser;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Add, delete and edit a car, from the settings list. */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {
	/**
	 * The three setUp cars as rendered by qbCars: each "number/model" followed by a space.
	 */
	private static final String CARS = "AB1/Toyota CD2/Honda EF3/Ford ";

	@Before
	public void setUp() {
		freshBackend();
		QBUser me = signUp("dana@example.com", "secret1");
		// createCarRecord gets the cars as comma-joined strings, while qbCars reads the stored
		// fields back as lists.
		storeLogin(me, "secret1", createCarRecord("Dana", "AB1,CD2,EF3", "Toyota,Honda,Ford"), "Dana");
		NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createCar("AB1", "Toyota");
		db.createCar("CD2", "Honda");
		db.createCar("EF3", "Ford");
		db.close();
	}

	@Test
	public void addCar() {
		// Settings row 1 opens AddCarActivity; picker row 6 is expected to give Kia, as the
		// assertion shows.
		AddCarActivity add = settingsRow(1, AddCarActivity.class);
		pickModel(add, 6);
		confirmCar(add, "GH4");
		assertEquals(CARS + "GH4/Kia ", qbCars());
		assertEquals(CARS + "GH4/Kia ", localCars());
	}

	@Test
	public void addCarRefusedAtTenCars() {
		NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
		// Seven more cars on top of the three from setUp make ten, where the add row must start
		// nothing and show the toast.
		for (int i = 0; i < 7; i++)
			db.createCar("X" + i, "Kia");
		db.close();
		tap(launch(SettingListActivity.class), R.id.list, 1);
		assertNull(nextStarted());
		assertEquals(text(R.string.toomanycars), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addCarNeedsModelThenNumber() {
		AddCarActivity add = settingsRow(1, AddCarActivity.class);
		// Confirming before a model is picked must show the model dialog. After a pick, an empty
		// number shows the no-input dialog, and neither store changes.
		confirmCar(add, "GH4");
		assertEquals(text(R.string.pleaseselectmodel), dialogTitle());
		pickModel(add, 6);
		confirmCar(add, "");
		assertEquals(text(R.string.noinput), dialogTitle());
		assertEquals(CARS, qbCars());
		assertEquals(CARS, localCars());
	}

	@Test
	public void modelPickedFromListFilteredByTyping() throws Exception {
		SelectModelActivity select = launch(SelectModelActivity.class);
		select.getListView().setFilterText("Maz");
		// List filtering completes asynchronously, so the test waits until a single row remains
		// before clicking it.
		waitFor(() -> select.getListView().getCount() == 1);
		select.getListView().performItemClick(null, 0, 0);
		assertEquals("Mazda", shadowOf(select).getResultIntent().getStringExtra(Consts.MODEL));
	}

	@Test
	public void deleteCar() {
		// Row 3 opens the car list; deleting row 1 removes the second car, CD2, from both stores.
		DeleteCarActivity list = settingsRow(3, DeleteCarActivity.class);
		tap(list, R.id.mycarslist, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("AB1/Toyota EF3/Ford ", qbCars());
		assertEquals("AB1/Toyota EF3/Ford ", localCars());
	}

	@Test
	public void editCar() {
		// Row 4 opens the same DeleteCarActivity, but here a tap starts AddCarActivity prefilled
		// with that car's number and model.
		DeleteCarActivity list = settingsRow(4, DeleteCarActivity.class);
		tap(list, R.id.mycarslist, 1);
		Intent edit = nextStarted();
		assertEquals(AddCarActivity.class.getName() + " CD2 Honda", className(edit) + " "
				+ edit.getStringExtra(Consts.CARNUMBER) + " " + edit.getStringExtra(Consts.MODEL));
		AddCarActivity add = launch(AddCarActivity.class, edit);
		// Picker row 7 gives Mazda, and the edited car keeps its place between the other two.
		pickModel(add, 7);
		confirmCar(add, "CD9");
		assertEquals("AB1/Toyota CD9/Mazda EF3/Ford ", qbCars());
		assertEquals("AB1/Toyota CD9/Mazda EF3/Ford ", localCars());
	}

	private static void tap(Activity activity, int listId, int row) {
		((AdapterView<?>) activity.findViewById(listId)).performItemClick(null, row, row);
	}

	private static void pickModel(AddCarActivity add, int row) {
		add.findViewById(R.id.buttonmodel9).performClick();
		Intent pick = nextStarted();
		SelectModelActivity select = launch(SelectModelActivity.class, pick);
		select.getListView().performItemClick(null, row, row);
		// The picker's result code and intent are passed to the add screen explicitly through
		// receiveResult.
		shadowOf(add).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	private static void confirmCar(AddCarActivity add, String number) {
		type(add, R.id.edittextcarnumber9, number);
		add.findViewById(R.id.insertevent9).performClick();
		idle();
	}

	private static CharSequence dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
	}

	private static String qbCars() {
		Map<?, ?> fields = ((QBCustomObjectLimitedResult) ask(cb -> QBCustomObjects.getObjects("car",
				new QBCustomObjectRequestBuilder(), cb))).getCustomObjects().get(0).getFields();
		List<?> numbers = (List<?>) fields.get(Consts.CARNUMBER), models = (List<?>) fields.get(Consts.MODEL);
		String cars = "";
		// Pairs numbers and models by index from the first record; for example [AB1, CD2] and
		// [Toyota, Honda] give "AB1/Toyota CD2/Honda ".
		for (int i = 0; i < Math.max(numbers.size(), models.size()); i++)
			cars += numbers.get(i) + "/" + models.get(i) + " ";
		return cars;
	}
}
