/*
 * Keeps the app's local SQLite database through OrmLite: getHelper hands out one shared helper,
 * which creates sixteen entity tables on first open, rebuilds them on a version change, and
 * exposes per-entity create-or-update, delete and query methods. Each entity has a DAO field
 * filled lazily by its getter on first use, and most of these fields are cleared again by close.
 * Queries that take a theme first map it through ThemesName before filtering. Category rows and
 * the category-trial relation table are kept in step, since deleting or replacing a category also
 * deletes its relation rows. Some methods pass SQLException to the caller, while others log it and
 * return an empty list or null.
 */
package pt.aldalor.thesam.bd;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.thesam.App;
import pt.aldalor.thesam.Directory;
import pt.aldalor.thesam.ThemesName;

public class BDHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "base_app.db";
	/**
	 * Raising DATABASE_VERSION makes the framework call onUpgrade on existing installs, which
	 * drops and rebuilds the tables, so stored rows do not survive a version bump.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Cached DAOs, null until their getter first runs; all are keyed by String ids except the
	 * category-trial relation, which uses Integer keys.
	 */
	private RuntimeExceptionDao<ItemCalendar, String> agendaDao = null;
	private RuntimeExceptionDao<ItemCategory, String> categoryDao = null;
	private RuntimeExceptionDao<ItemCategoryTrialRel, Integer> categoryTrialDao = null;
	private RuntimeExceptionDao<ItemCountry, String> countryDao = null;
	private RuntimeExceptionDao<ItemFile360, String> fileDao = null;
	private RuntimeExceptionDao<ItemInfo, String> infoDao = null;
	private RuntimeExceptionDao<ItemNew, String> newDao = null;
	private RuntimeExceptionDao<ItemPoint, String> pointDao = null;
	private RuntimeExceptionDao<ItemPublicity, String> publicityDao = null;
	private RuntimeExceptionDao<ItemRanking, String> rankingDao = null;
	private RuntimeExceptionDao<ItemRegisteredUser, String> registeredUserDao = null;
	private RuntimeExceptionDao<ItemSubcategory, String> subcategoryDao = null;
	private RuntimeExceptionDao<ItemTeam, String> teamDao = null;
	private RuntimeExceptionDao<ItemTrial, String> trialDao = null;
	private RuntimeExceptionDao<ItemUsers, String> userDao = null;
	private RuntimeExceptionDao<ItemBeacon, String> beaconDao = null;

	private SharedPreferences preferences;

	private ThemesName themesName;
	/**
	 * Shared instance handed out by getHelper; the public constructor can still build separate
	 * helpers.
	 */
	private static BDHelper instance = null;


	/******************* Constructors ***********************/
	public BDHelper(Context context) {
		// The database file is opened when it is first accessed, not here, so onCreate or
		// onUpgrade run on the first query rather than in this constructor.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

		setThemesContext(context);

		// Requires App.getInstance() to be initialised before the first helper is built.
		preferences = App.getInstance().getPreferences();
	}

	//Synchronized enables locking for thread safety
	public static synchronized BDHelper getHelper() {
		// The method is synchronized on the class, so two threads calling at once cannot both see
		// null and build two helpers. The application context is passed so the helper holds no
		// Activity.
		if (instance == null) {
			Context context = App.getInstance().getApplicationContext();
			instance = new BDHelper(context);
			instance.setThemesContext(context);
		}
		return instance;
	}

	/**
	 * The ThemesName built here is what the info and subcategory queries use to map a theme before
	 * comparing it with the stored column.
	 */
	private void setThemesContext(Context context) {
		themesName = new ThemesName(context);
	}

	/*********************** OrmLite **************************/

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Any table failure is rethrown as RuntimeException, so opening the database fails instead
		// of continuing silently.
		try {
			/**
			 * creates the tables
			 */
			Log.i(BDHelper.class.getName(), "onCreate");

			TableUtils.createTable(connectionSource, ItemCalendar.class);
			TableUtils.createTable(connectionSource, ItemCategory.class);
			TableUtils.createTable(connectionSource, ItemCategoryTrialRel.class);
			TableUtils.createTable(connectionSource, ItemCountry.class);
			TableUtils.createTable(connectionSource, ItemFile360.class);
			TableUtils.createTable(connectionSource, ItemInfo.class);
			TableUtils.createTable(connectionSource, ItemNew.class);
			TableUtils.createTable(connectionSource, ItemPoint.class);
			TableUtils.createTable(connectionSource, ItemPublicity.class);
			TableUtils.createTable(connectionSource, ItemRanking.class);
			TableUtils.createTable(connectionSource, ItemRegisteredUser.class);
			TableUtils.createTable(connectionSource, ItemSubcategory.class);
			TableUtils.createTable(connectionSource, ItemTeam.class);
			TableUtils.createTable(connectionSource, ItemTrial.class);
			TableUtils.createTable(connectionSource, ItemUsers.class);
			TableUtils.createTable(connectionSource, ItemBeacon.class);


		} catch (SQLException e) {
			Log.e(BDHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			/**
			 * recreates the database when onUpgrade is called by the framework
			 */
			Log.i(BDHelper.class.getName(), "onUpgrade");

			// The true flag makes TableUtils ignore errors, so a table missing from the old schema
			// does not stop the rebuild.
			TableUtils.dropTable(connectionSource, ItemCalendar.class, true);
			TableUtils.dropTable(connectionSource, ItemCategory.class, true);
			TableUtils.dropTable(connectionSource, ItemCategoryTrialRel.class, true);
			TableUtils.dropTable(connectionSource, ItemCountry.class, true);
			TableUtils.dropTable(connectionSource, ItemFile360.class, true);
			TableUtils.dropTable(connectionSource, ItemInfo.class, true);
			TableUtils.dropTable(connectionSource, ItemNew.class, true);
			TableUtils.dropTable(connectionSource, ItemPoint.class, true);
			TableUtils.dropTable(connectionSource, ItemPublicity.class, true);
			TableUtils.dropTable(connectionSource, ItemRanking.class, true);
			TableUtils.dropTable(connectionSource, ItemRegisteredUser.class, true);
			TableUtils.dropTable(connectionSource, ItemSubcategory.class, true);
			TableUtils.dropTable(connectionSource, ItemTeam.class, true);
			TableUtils.dropTable(connectionSource, ItemTrial.class, true);
			TableUtils.dropTable(connectionSource, ItemUsers.class, true);
			TableUtils.dropTable(connectionSource, ItemBeacon.class, true);

			// Rebuilding through onCreate makes the upgraded schema match a fresh install; rows
			// from before the upgrade are gone.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(BDHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() {
		// super.close() shuts the connection source; the cached DAOs below are then set to null so
		// later getters request fresh ones.
		super.close();
		agendaDao = null;
		categoryDao = null;
		categoryTrialDao = null;
		countryDao = null;
		fileDao = null;
		infoDao = null;
		newDao = null;
		pointDao = null;
		publicityDao = null;
		rankingDao = null;
		registeredUserDao = null;
		subcategoryDao = null;
		teamDao = null;
		trialDao = null;
		userDao = null;
	}

	/**
	 * AGENDA
	 */
	private RuntimeExceptionDao<ItemCalendar, String> getAgendaDataDao() {
		// Fetched once and cached. RuntimeExceptionDao rethrows SQLException as RuntimeException,
		// so the single-row methods built on it declare no checked exception.
		if (agendaDao == null) {
			agendaDao = getRuntimeExceptionDao(ItemCalendar.class);
		}
		return agendaDao;
	}

	public void deleteAgendaRow(String deleted_row_id) {
		// An id with no matching row deletes nothing.
		getAgendaDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemAgenda(ItemCalendar newItem) {
		// Inserts when no row has the item's id, otherwise overwrites that row.
		getAgendaDataDao().createOrUpdate(newItem);
	}

	public List<ItemCalendar> getAgenda(String theme) throws SQLException {
		// A null theme returns the whole agenda; otherwise only rows whose tag equals theme. Both
		// branches sort by data, then time, ascending.
		if (theme != null) {
			return getAgendaDataDao().query(getAgendaDataDao().queryBuilder().
					orderBy("data", true).
					orderBy("time", true).where().eq("tag", theme).prepare());
		} else {
			return getAgendaDataDao().query(getAgendaDataDao().queryBuilder().
					orderBy("data", true).
					orderBy("time", true).prepare());
		}
	}

	public ItemCalendar getCalendarItemById(String itemId) {
		// queryForId returns null when no row has this id.
		return getAgendaDataDao().queryForId(itemId);
	}

	public void setAgenda(List<ItemCalendar> listaAgenda) throws SQLException {
		// Replaces the table rather than merging: dropping and recreating removes every existing
		// agenda row, then the whole list is inserted in one create call, so an empty list leaves
		// the table empty.
		TableUtils.dropTable(connectionSource, ItemCalendar.class, true);
		TableUtils.createTable(connectionSource, ItemCalendar.class);

		getAgendaDataDao().create(listaAgenda);
	}

	private RuntimeExceptionDao<ItemInfo, String> getInfoDataDao() {
		if (infoDao == null) {
			infoDao = getRuntimeExceptionDao(ItemInfo.class);
		}
		return infoDao;
	}

	public void deleteInfoRow(String deleted_row_id) {
		getInfoDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemInfo(ItemInfo newItem) {
		getInfoDataDao().createOrUpdate(newItem);
	}

	public List<ItemInfo> getInfo(String theme) {
		// theme is translated by themesName.getBOName before it is compared with the stored theme
		// column.
		theme = themesName.getBOName(theme);

		List<ItemInfo> itemsList = new ArrayList<>();

		// Groups rows before the plain sort: positive orderValue first, NULL second, zero or
		// negative last, each group then ascending. For orderValues 3, null, 0 and 1 the result is
		// 1, 3, null, 0.
		String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 WHEN orderValue IS NULL THEN 2 ELSE 3 end";

		try {
			itemsList =
					getInfoDataDao().query(getInfoDataDao().queryBuilder().
							orderByRaw(caseOrderBy).
							orderBy("orderValue", true).where().eq("theme", theme).prepare());
		} catch (SQLException e) {
			// A query failure is only logged, and the caller gets the empty list created above.
			e.printStackTrace();
		}

		return itemsList;
	}

	public List<ItemInfo> getInfoByThemeAndSubcat(String theme, String subcat) throws SQLException {

		// Same ordering as getInfo, narrowed to one subcategory value; unlike getInfo it lets
		// SQLException reach the caller.
		theme = themesName.getBOName(theme);

		String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 WHEN orderValue IS NULL THEN 2 ELSE 3 end";

		return getInfoDataDao().query(getInfoDataDao().queryBuilder().
				orderByRaw(caseOrderBy).
				orderBy("orderValue", true).where().eq("theme", theme).and().eq("subcategory", subcat).prepare());

	}

	public ItemInfo getInfoById(String infoId) {
		return getInfoDataDao().queryForId(infoId);
	}

	public List<ItemInfo> getInfoOrdered(String theme, Directory.DirectoryEnum directoryEnum) throws SQLException {
		theme = themesName.getBOName(theme);

		List<ItemInfo> list;

		// The sort key is chosen by directoryEnum: AREA sorts by option_1, LOCATION by option_2,
		// NAME by title, and any other value by orderValue, all ascending. A null directoryEnum
		// throws NullPointerException at the switch.
		switch (directoryEnum) {
			case AREA:
				list = getInfoDataDao().query(getInfoDataDao().queryBuilder().
						orderBy("option_1", true).where().eq("theme", theme).prepare());
				break;
			case LOCATION:
				list = getInfoDataDao().query(getInfoDataDao().queryBuilder().
						orderBy("option_2", true).where().eq("theme", theme).prepare());
				break;
			case NAME:
				list = getInfoDataDao().query(getInfoDataDao().queryBuilder().
						orderBy("title", true).where().eq("theme", theme).prepare());
				break;
			default:
				list = getInfoDataDao().query(getInfoDataDao().queryBuilder().
						orderBy("orderValue", true).where().eq("theme", theme).prepare());
				break;
		}

		return list;
	}

	private RuntimeExceptionDao<ItemSubcategory, String> getSubcategoryDao() {
		if (subcategoryDao == null) {
			subcategoryDao = getRuntimeExceptionDao(ItemSubcategory.class);
		}
		return subcategoryDao;
	}

	public void deleteSubcategoryRow(String deleted_row_id) {
		getSubcategoryDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemSubcategory(ItemSubcategory newItem) {
		getSubcategoryDao().createOrUpdate(newItem);
	}

	public ItemSubcategory getSubcategoryById(String subcatId) {
		return getSubcategoryDao().queryForId(subcatId);
	}

	public List<ItemSubcategory> getSubcatsByTheme(String theme) throws SQLException {

		theme = themesName.getBOName(theme);

		// The info query only filters by theme. Joining it on subcategory id = info subcategory_id
		// keeps just the subcategories that have at least one info item in that theme, and each
		// subcategory must also carry the same theme itself.
		QueryBuilder<ItemInfo, String> queryBuilderInfo = getInfoDataDao().queryBuilder();
		Where<ItemInfo, String> whereInfo = queryBuilderInfo.where();
		whereInfo.eq("theme", theme);
		QueryBuilder<ItemSubcategory, String> queryBuilderSub = getSubcategoryDao().queryBuilder();
		queryBuilderSub.orderBy("order", true).where().eq("theme", theme);
		queryBuilderSub.join("id", "subcategory_id", queryBuilderInfo);
		// Without grouping by id, a subcategory would appear once for each matching info row.
		queryBuilderSub.groupBy("id");

		return queryBuilderSub.query();
	}

	private RuntimeExceptionDao<ItemNew, String> getNewDataDao() {
		if (newDao == null) {
			newDao = getRuntimeExceptionDao(ItemNew.class);
		}
		return newDao;
	}

	public void deleteNewsRow(String deleted_row_id) {
		getNewDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemNew(ItemNew newItem) {
		getNewDataDao().createOrUpdate(newItem);
	}

	public List<ItemNew> getNews() throws SQLException {
		// Sorted by created descending, so the newest items come first.
		return getNewDataDao().query(getNewDataDao().queryBuilder().orderBy("created", false).prepare());
	}

	public ItemNew getNewsById(String newsId) {
		return getNewDataDao().queryForId(newsId);
	}

	private RuntimeExceptionDao<ItemPoint, String> getPointDataDao() {
		if (pointDao == null) {
			pointDao = getRuntimeExceptionDao(ItemPoint.class);
		}
		return pointDao;
	}

	public void deletePointRow(String deleted_row_id) {
		getPointDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemPoint(ItemPoint newItem) {
		getPointDataDao().createOrUpdate(newItem);
	}

	public List<ItemPoint> getPoints() {
		return getPointDataDao().queryForAll();
	}

	public ItemPoint getOnePointRow(String pointId) {
		return getPointDataDao().queryForId(pointId);
	}

	private RuntimeExceptionDao<ItemPublicity, String> getPublicityDataDao() {
		if (publicityDao == null) {
			publicityDao = getRuntimeExceptionDao(ItemPublicity.class);
		}
		return publicityDao;
	}

	public void deletePublicityRow(String deleted_row_id) {
		getPublicityDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemPublicity(ItemPublicity publicity) {
		getPublicityDataDao().createOrUpdate(publicity);
	}

	public List<ItemPublicity> getPublicity() {
		return getPublicityDataDao().queryForAll();
	}

	/**
	 * Returns banners of the given type whose active column holds the text active, sorted by
	 * order_value. A row qualifies when begin_date is the text 'null' or today is not before
	 * date(begin_date), and end_date is the text 'null' or today is not after date(end_date). The
	 * comparison is between strings, so today must use SQLite date()'s YYYY-MM-DD form.
	 */
	public List<ItemPublicity> getListOfBanners(String type, String today) throws SQLException {
		// the date is bound as a parameter instead of being concatenated into the SQL
		return getPublicityDataDao().query(getPublicityDataDao().queryBuilder().orderBy("order_value", true).where()
				.eq("type", type).
						and().
						eq("active", "active").
						and().
						raw("( begin_date is 'null' OR  ? >= date(begin_date)) and ( end_date is 'null' OR  ? <= date(end_date))",
								new SelectArg(SqlType.STRING, today), new SelectArg(SqlType.STRING, today)).prepare());
	}

	private RuntimeExceptionDao<ItemTrial, String> getTrialDataDao() {
		if (trialDao == null) {
			trialDao = getRuntimeExceptionDao(ItemTrial.class);
		}
		return trialDao;
	}

	public void deleteTrialRow(String deleted_row_id) {
		getTrialDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemTrial(ItemTrial item) {
		getTrialDataDao().createOrUpdate(item);
	}

	public ItemTrial getItemTrialById(String id) {
		return getTrialDataDao().queryForId(id);
	}

	public List<ItemTrial> getTrials() throws SQLException {
		return getTrialDataDao().query(getTrialDataDao().queryBuilder().orderBy("orderValue", true).prepare());
	}

	public ItemTrial getTrialById(String trialId) {
		return getTrialDataDao().queryForId(trialId);
	}

	private RuntimeExceptionDao<ItemCategory, String> getCategoryDataDao() {
		if (categoryDao == null) {
			categoryDao = getRuntimeExceptionDao(ItemCategory.class);
		}
		return categoryDao;
	}

	public void deleteCategoryRow(String deleted_row_id) {
		// The category is removed first, then every relation row with this categoryId. If the
		// second delete fails it is only logged, which leaves the category gone but its relation
		// rows still stored.
		getCategoryDataDao().deleteById(deleted_row_id);

		try {
			DeleteBuilder<ItemCategoryTrialRel, Integer> deleteBuilder = getCategoryTrialDataDao().deleteBuilder();
			deleteBuilder.where().eq("categoryId", deleted_row_id);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void createOrUpdateItemCategory(ItemCategory newItem) {
		// An existing category is deleted together with its relation rows before the new one is
		// written. Updating a category therefore also clears its links to trials, so callers must
		// insert relations after this call, not before it.
		ItemCategory category = getCategoryById(newItem.getId());

		if (category != null)
			deleteCategoryRow(newItem.getId());

		getCategoryDataDao().createOrUpdate(newItem);
	}

	public ItemCategory getCategoryById(String categoryId) {
		return getCategoryDataDao().queryForId(categoryId);
	}

	public List<ItemCategory> getCategories(String subcategory) throws SQLException {
		//Obtain the categories of a particular subcategory from the ItemCategoryTrialRel

		QueryBuilder<ItemCategory, String> categoriesBuilder = getCategoryDataDao().queryBuilder();
		QueryBuilder<ItemCategoryTrialRel, Integer> categoriesTrialsRelBuilder = getCategoryTrialDataDao().queryBuilder();

		// Relation rows are filtered by trialName equal to the subcategory argument. The category
		// table is then inner-joined on id = categoryId, and the result is sorted by the
		// category's orderValue.
		categoriesTrialsRelBuilder.where().eq("trialName", subcategory);
		categoriesBuilder.join("id", "categoryId", categoriesTrialsRelBuilder).orderBy("orderValue", true);

		return categoriesBuilder.query();
	}

	private RuntimeExceptionDao<ItemCategoryTrialRel, Integer> getCategoryTrialDataDao() {
		if (categoryTrialDao == null) {
			categoryTrialDao = getRuntimeExceptionDao(ItemCategoryTrialRel.class);
		}
		return categoryTrialDao;
	}

	public boolean searchItemCategoryTrialByIds(String categoryId, String trialId) throws SQLException {
		List<ItemCategoryTrialRel> itemCategoryTrialRelList =
				getCategoryTrialDataDao().query(getCategoryTrialDataDao().queryBuilder().
						where().eq("categoryId", categoryId).and().eq("trialId", trialId).prepare());

		// True when at least one relation row links this category to this trial.
		return itemCategoryTrialRelList.size() > 0;
	}

	public List<ItemCategoryTrialRel> getCategoriesTrialsRel() throws SQLException {
		// Grouping by trialId and orderValue gives one row for each distinct pair, sorted by
		// orderValue ascending.
		return getCategoryTrialDataDao().query(getCategoryTrialDataDao().queryBuilder().
				orderBy("orderValue", true).groupBy("trialId").groupBy("orderValue").prepare());
	}

	public void updateCategoryTrialRel(ItemCategoryTrialRel relation) {
		// Inserts when the Integer id is new, otherwise updates that relation row.
		getCategoryTrialDataDao().createOrUpdate(relation);
	}

	public void insertCategoryTrialRel(ItemCategoryTrialRel relation) {
		getCategoryTrialDataDao().createOrUpdate(relation);
	}

	private RuntimeExceptionDao<ItemRegisteredUser, String> getRegisteredUserDataDao() {
		if (registeredUserDao == null) {
			registeredUserDao = getRuntimeExceptionDao(ItemRegisteredUser.class);
		}
		return registeredUserDao;
	}

	public void deleteRegisteredUserRow(String deleted_row_id) {
		getRegisteredUserDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemRegisteredUser(ItemRegisteredUser item) {
		getRegisteredUserDataDao().createOrUpdate(item);
	}

	public ItemRegisteredUser getRegisteredUserById(String id) {
		return getRegisteredUserDataDao().queryForId(id);
	}

	public List<ItemRegisteredUser> getRegisteredUsers() {
		return getRegisteredUserDataDao().queryForAll();
	}

	private RuntimeExceptionDao<ItemTeam, String> getTeamDataDao() {
		if (teamDao == null) {
			teamDao = getRuntimeExceptionDao(ItemTeam.class);
		}
		return teamDao;
	}

	public void deleteTeamRow(String deleted_row_id) {
		getTeamDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemTeam(ItemTeam newItem) {
		getTeamDataDao().createOrUpdate(newItem);
	}

	public ItemTeam getTeamById(String id) {
		return getTeamDataDao().queryForId(id);
	}

	public List<ItemTeam> getTeams() throws SQLException {
		return getTeamDataDao().query(getTeamDataDao().queryBuilder().
				orderBy("orderValue", true).prepare());
	}

	private RuntimeExceptionDao<ItemRanking, String> getRankingDataDao() {
		if (rankingDao == null) {
			rankingDao = getRuntimeExceptionDao(ItemRanking.class);
		}
		return rankingDao;
	}

	public void deleteRankingRow(String deleted_row_id) {
		getRankingDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemRanking(ItemRanking newItem) {
		getRankingDataDao().createOrUpdate(newItem);
	}

	public List<ItemRanking> getRankings(String catName, String subCatName) throws SQLException {
		// Both names must match exactly; the lowest rank value comes first.
		return getRankingDataDao().query(getRankingDataDao().queryBuilder().
				orderBy("rank", true).where().eq("categoryName", catName).
				and().
				eq("trialName", subCatName).prepare());
	}

	private RuntimeExceptionDao<ItemCountry, String> getCountryDataDao() {
		if (countryDao == null) {
			countryDao = getRuntimeExceptionDao(ItemCountry.class);
		}
		return countryDao;
	}

	public void deleteCountryRow(String deleted_row_id) {
		getCountryDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemCountry(ItemCountry newItem) {
		getCountryDataDao().createOrUpdate(newItem);
	}

	private RuntimeExceptionDao<ItemFile360, String> getFileDataDao() {
		if (fileDao == null) {
			fileDao = getRuntimeExceptionDao(ItemFile360.class);
		}
		return fileDao;
	}

	public void deleteFileRow(String deleted_row_id) {
		getFileDataDao().deleteById(deleted_row_id);
	}

	public void createOrUpdateItemFile(ItemFile360 newItem) {
		getFileDataDao().createOrUpdate(newItem);
	}

	public List<ItemFile360> getItemFile360() throws SQLException {
		// Sorted by tag_opc ascending.
		return getFileDataDao().query(getFileDataDao().queryBuilder().orderBy("tag_opc", true).prepare());
	}

	public ItemFile360 getFileById(String fileId) {
		return getFileDataDao().queryForId(fileId);
	}

	/**
	 * Unlike the other DAO getters this one is public, so callers can build their own beacon
	 * queries on it.
	 */
	public RuntimeExceptionDao<ItemBeacon, String> getBeaconDao() {
		if (beaconDao == null)
			beaconDao = getRuntimeExceptionDao(ItemBeacon.class);

		return beaconDao;
	}

	public List<ItemBeacon> getBeacons() {
		List<ItemBeacon> result;

		try {
			// Any exception is caught, not only SQLException. It is logged and replaced by an
			// empty list, so this method never returns null.
			result = getBeaconDao().queryForAll();
		} catch (Exception e) {
			e.printStackTrace();
			result = new ArrayList<>();
		}

		return result;
	}

	public ItemBeacon getBeacon(String id, String minor, String major) {
		// Stays null when no beacon matches all of beaconId, minor and major, or when the query
		// fails. With several matches, the first row returned wins.
		ItemBeacon result = null;

		QueryBuilder<ItemBeacon, String> queryBuilder = getBeaconDao().queryBuilder();
		try {
			queryBuilder.where().eq("beaconId", id).and().eq("minor", minor).and().eq("major", major);
			List<ItemBeacon> results = queryBuilder.query();

			if (results.size() > 0)
				result = results.get(0);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}

	public void deleteBeacon(String id, String minor, String major) {
		DeleteBuilder<ItemBeacon, String> deleteBuilder = getBeaconDao().deleteBuilder();
		try {
			// Deletes every row matching all three values; a failure is only logged.
			deleteBuilder.where().eq("beaconId", id).and().eq("minor", minor).and().eq("major", major);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public ItemInfo getInfoByName(String name) throws SQLException {
		// Returns the first info whose title equals name, or null when none matches. No ordering
		// is set, so which duplicate title comes first is not fixed.
		List<ItemInfo> itemInfos = getInfoDataDao().query(getInfoDataDao().queryBuilder().where().eq("title", name).prepare());
		return !itemInfos.isEmpty() ? itemInfos.get(0) : null;
	}

}
