/*
 * Holds the application's user-facing text as one fixed array read by position, and a set of small
 * icons cut from a single strip image. Callers fetch text through get with a numeric index, so the
 * order of the array is what they depend on. The icon fields, and CardItem.defaultIcon, stay null
 * until loadIcons has run, so it must be called before any of them are read.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Messages {
	/**
	 * Positions are the keys, so inserting or removing an entry shifts every later index. Some
	 * slots are null, and several texts appear more than once at different positions.
	 */
	private final static String[] labels = {
		"Ответить", "Сменить комнату", "' послал вам фото\nПоказать?", "Загружаются комнаты...", "Некорректный файл!",
		"Этот никнейм уже зарегистрирован!", "Выберите ник и пароль, нажмите Войти для регистрации!", "Сообщение:", "Послать аудио", "Управление записью",
		"\"", "Войти", "Апр", "Авг", "Неправильный день!",
		"Неправильный год!", "Black", "Blue", "Brown", "Записать аудио",
		"Перезаписать", "Невозможно загрузить файл!", "Отмена", "Стоп", "Фотографирую",
		"Изменить", "Чаттеры", "Фото", "Войти", "Соединение закрыто.",
		"Соединение утеряно.", "Прослушать", "Конвертирую", "Войти", "Аудио не загружено.\nЗагрузить?",
		"Дек", "Записать", "Отсоединение...", "Настройки", "Загружается...",
		"Цвет фона чата", "Мой профиль", "Мой профиль", "Ошибка #", "Размер шрифта",
		"Часы", "Фев", "Green", "Grey", "Фотография не загружена.\nЗагрузить?",
		"Янв", "Июл", "Июн", "Загружается.\nОжидайте...", "Загружается фото.\nОжидайте...",
		"Открыть", "Вошел/Вышел сообщ.", "Введите никнэйм!", "Выйти", "Magenta",
		"Новое фото", "Мар", "Май", "Мои фото", "Чат Портал",
		"Не поддерживается!", "Ноя", "Окт", "Orange", "Введите пароль!",
		"Не показывать", "Рейтинг:", "Purple", "OK", "Читать почту",
		"Ваши фото",
		"<b>Talkbox</b><br>"
		+ "Добро пожаловать в Talkbox!<br>"
		+ "Для успешной работы чата должен быть настроен профиль Internet-GPRS! Точка доступа APN для<br>"
		+ "1) МТС - internet.mts.ru (логин mts, пароль mts)<br>"
		+ "2) Билайн - internet.beeline.ru (логин beeline, пароль beeline)<br>"
		+ "3) Мегафон - internet (может изменяться в разных регионах)<br>"
		+ "4) TELE2 - internet.tele2.ru.<br>"
		+ "С профилем WAP-GPRS чат работать не будет!<br>"
		+ "Убедительная просьба соблюдать правила чата, описанные в разделе Чат портал/Правила чата.<br>"
		+ "Приятного общения!<br>"
		+ "Если у Вас возникли какие-либо проблемы при работе чата, Вы можете связаться с нами по адресу: support@talkbox.example",
		"АнтиРейтинг:", "Бегущие строки", "Обновление аватаров...",
		"Red", "Запомнить пароль", "Обновление.\nОжидайте...", "Смотреть", "Выберите комнату",
		"Послать", "Послать фото", "Послать личное", "Приватная почта", "Приватное фото",
		"Сен", "Смайлики", "Профиль", "T9 с ником", null,
		null, null, "Загружается.\nОжидайте...", null, "Пользователь '",
		"' не может прослушать ваше аудио.", "' послал вам аудио.\nПрослушать?", "Нет фотографий", "Никнэйм не зарегистрирован.\nЗарегистрировать?", "Выберите получателя!",
		"Фотографии", null, null, null, "Смотреть профили",
		"Фотографии", "Соединение.\nОжидайте...", null, "Yellow", null,
		"Вам почта!", "Не поддерживается!", null, "Назад", "Стереть",
		"Послать", "Меню", "Выбрать", "Закрыть", "Удалить",
		"Сохранить", "Просмотреть", "Ник:", "Имя:", "Фамилия:",
		"Отчество:", "День рождения:", "ICQ:", "e-mail:", "Телефон:",
		"Использовать", "Сообщение:", "Кому:", "Ваш цвет:", "Пароль:",
		"Регистрация", "Соединение", null, null, " вышел",
		" зашел", "Пол:", "Мужской", "Женский", "Выберите пол!",
		"Пригласить друга", "Отсылается", "Ошибка", "Телефон друга:", "Текст приглашения:",
		"Вы должны указать номер!",
		"Talkbox - nastoyaschiy mobilniy chat besplatno! Chtobi skachat, zaydi na wap.talkbox.example pryamo s telefona ili na www.talkbox.example s komputera!",
		"Город:", "Страна:", "Развлечения"
	};
	
	/**
	 * Returns null for the null slots and throws ArrayIndexOutOfBoundsException for an index below
	 * zero or at or past the array length.
	 */
	public static String get(int index) {
		return labels[index];
	}
	
	
	//////////////////// ICONS ////////////////////
	public static Image firstIcon = null;
	/**
	 * Shared mutable statics that any class can read or overwrite; loadIcons replaces all of them
	 * on every call.
	 */
	public static Image secondIcon = null;
	public static Image fifthIcon = null;
	
	public static Image fourthIcon = null;
	public static Image thirdIcon = null;
	/**
	 * Icons sit side by side from x 0 in the strip: the first covers x 0 to 17 and the second 18
	 * to 35, each 18 wide and 17 tall.
	 */
	private final static int ICON_WIDTH = 18;
	private final static int ICON_HEIGHT = 17;
	/**
	 * The third icon starts at 36 right after the second, and the fourth at 53 because the third
	 * is only 17 wide (36 + 17 = 53).
	 */
	private final static int THIRD_ICON_X = 36;
	private final static int FOURTH_ICON_X = 53;
	// cuts the icons out of one horizontal strip image
	public static void loadIcons() {
		Image ip32 = Utils.loadImage("/img/ip.png");
	
		firstIcon = UiUtil.cropImage(ip32, 0, 0, ICON_WIDTH, ICON_HEIGHT);
		secondIcon = UiUtil.cropImage(ip32, ICON_WIDTH, 0, ICON_WIDTH, ICON_HEIGHT);
		// Width is ICON_HEIGHT, 17, not ICON_WIDTH, so this icon ends at x 52 and leaves no gap
		// before FOURTH_ICON_X.
		thirdIcon = UiUtil.cropImage(ip32, THIRD_ICON_X, 0, ICON_HEIGHT, ICON_HEIGHT);
		fourthIcon = UiUtil.cropImage(ip32, FOURTH_ICON_X, 0, ICON_WIDTH, ICON_HEIGHT);
	
		// Starts at 53 + 18 = 71 and is 19 by 18, one pixel larger each way than the others, so
		// the strip must be at least 18 pixels tall.
		fifthIcon = UiUtil.cropImage(ip32, FOURTH_ICON_X + ICON_WIDTH, 0, ICON_WIDTH + 1, ICON_HEIGHT + 1);
		// The sixth icon starts at x 53 + 18 + 18 + 1 = 90 and is 17 by 16, so the strip must be
		// at least 107 pixels wide. It is stored in CardItem, not here.
		CardItem.defaultIcon = UiUtil.cropImage(ip32, FOURTH_ICON_X + ICON_WIDTH + ICON_WIDTH + 1, 0, ICON_HEIGHT, ICON_HEIGHT - 1);
	}
}
