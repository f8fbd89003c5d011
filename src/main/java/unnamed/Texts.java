/*
 * Holds the user-interface strings, looked up by fixed index, and a set of icons cut from one
 * image strip. getString reads the table directly, so callers depend on each index keeping its
 * meaning. initImages must run before the icon fields here are used, since they stay null until
 * then.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Texts {

    /**
     * Callers address entries by number, such as 22 for the cancel label and 53 for the loading
     * text. Several slots are null and some texts repeat under different indexes, so entries
     * cannot be removed or reordered without renumbering every caller.
     */
    private static final String[] strings = new String[] {
            "Ответить", 
            "Сменить комнату", 
            "' послал вам фото\nПоказать?", 
            "Загружаются комнаты...", 
            "Некорректный файл!", 
            "Этот никнейм уже зарегистрирован!", 
            "Выберите ник и пароль, нажмите Войти для регистрации!", 
            "Сообщение:", 
            "Послать аудио", 
            "Управление записью", 
            "\"", 
            "Войти", 
            "Апр", 
            "Авг", 
            "Неправильный день!", 
            "Неправильный год!", 
            "Black", 
            "Blue", 
            "Brown", 
            "Записать аудио", 
            "Перезаписать", 
            "Невозможно загрузить файл!", 
            "Отмена", 
            "Стоп", 
            "Фотографирую", 
            "Изменить", 
            "Чаттеры", 
            "Фото", 
            "Войти", 
            "Соединение закрыто.", 
            "Соединение утеряно.", 
            "Прослушать", 
            "Конвертирую", 
            "Войти", 
            "Аудио не загружено.\nЗагрузить?", 
            "Дек", 
            "Записать", 
            "Отсоединение...", 
            null, 
            "Загружается...", 
            null, 
            "Мой профиль", 
            "Мой профиль", 
            "Ошибка #", 
            null, 
            null, 
            "Фев", 
            "Green", 
            "Grey", 
            "Фотография не загружена.\nЗагрузить?", 
            "Янв", 
            "Июл", 
            "Июн", 
            "Загружается.\nОжидайте...", 
            "Загружается фото.\nОжидайте...", 
            null, 
            null, 
            "Введите никнэйм!", 
            "Выйти", 
            "Magenta", 
            "Новое фото", 
            "Мар", 
            "Май", 
            "Мои фото", 
            null, 
            "Не поддерживается!", 
            "Ноя", 
            "Окт", 
            "Orange", 
            "Введите пароль!", 
            "Не показывать", 
            null, 
            "Purple", 
            null, 
            "Читать почту", 
            "Ваши фото", 
            null, 
            null, 
            null, 
            null, 
            "Red", 
            "Запомнить пароль", 
            "Обновление.\nОжидайте...", 
            "Смотреть", 
            "Выберите комнату", 
            "Послать", 
            "Послать фото", 
            "Послать личное", 
            "Приватная почта", 
            "Приватное фото", 
            "Сен", 
            "Смайлики", 
            null, 
            null, 
            null, 
            null, 
            null, 
            "Загружается.\nОжидайте...", 
            null, 
            "Пользователь '", 
            "' не может прослушать ваше аудио.", 
            "' послал вам аудио.\nПрослушать?", 
            "Нет фотографий", 
            "Никнэйм не зарегистрирован.\nЗарегистрировать?", 
            "Выберите получателя!", 
            "Фотографии", 
            null, 
            null, 
            null, 
            "Смотреть профили", 
            "Фотографии", 
            "Соединение.\nОжидайте...", 
            null, 
            "Yellow", 
            null, 
            "Вам почта!", 
            "Не поддерживается!", 
            null, 
            "Назад", 
            "Стереть", 
            "Послать", 
            "Меню", 
            "Выбрать", 
            "Закрыть", 
            "Удалить", 
            "Сохранить", 
            "Просмотреть", 
            "Ник:", 
            "Имя:", 
            "Фамилия:", 
            "Отчество:", 
            "День рождения:", 
            "ICQ:", 
            "e-mail:", 
            "Телефон:", 
            "Использовать", 
            "Сообщение:", 
            "Кому:", 
            "Ваш цвет:", 
            "Пароль:", 
            "Регистрация пользователя", 
            "Соединение", 
            null, 
            null, 
            " вышел", 
            " зашел", 
            "Пол:", 
            "Мужской", 
            "Женский", 
            "Выберите пол!", 
            "Пригласить друга", 
            "Отсылается", 
            "Ошибка", 
            "Телефон друга:", 
            "Текст приглашения:", 
            "Вы должны указать номер!", 
            "AirWayChat - nastoyaschiy mobilniy chat besplatno! Chtobi skachat, zaydi na wap.talkzone.example pryamo s telefona ili na www.talkzone.example s komputera!", 
            "Город:", 
            "Страна:" 
    };

    //
    // Icons cut from /img/ip.png
    //
    public static Image ipIcon = null;
    public static Image icon2 = null;
    public static Image icon3 = null;
    public static Image icon4 = null;
    public static Image icon5 = null;

    /**
     * There is no bounds check: a key outside 0 to length-1 throws ArrayIndexOutOfBoundsException,
     * and a null slot comes back as null rather than a fallback text.
     */
    public static final String getString(int key) {
        return strings[key];
    }

    public final static void initImages() {
        // All icons come from one horizontal strip at y 0. The first five crops are contiguous, so
        // offsets 0, 18, 36, 53 and 71 follow from widths 18, 18, 17 and 18. The last crop starts
        // at 90, one pixel after the fifth ends.
        Image img = Utils.loadImage("/img/ip.png");
        ipIcon = Utils.cropImage(img, 0, 0, 18, 17);
        icon2 = Utils.cropImage(img, 18, 0, 18, 17);
        // icon5 sits before icon4 in the strip, so the field numbers do not follow image order.
        icon5 = Utils.cropImage(img, 36, 0, 17, 17);
        icon4 = Utils.cropImage(img, 53, 0, 18, 17);
        // This is the only crop that is 18 pixels tall.
        icon3 = Utils.cropImage(img, 71, 0, 18, 18);
        // The list item default icon is 17 by 16 and comes from the same strip, so changing the
        // image layout means updating these offsets too.
        ListItem.defaultIcon = Utils.cropImage(img, 90, 0, 17, 16);
    }

}
