package com.torravel.headswap.aa

/** Причина, почему введённый пользователем размер недопустим. [CustomVideoMode.check] возвращает null, если всё ок. */
enum class CustomResError { WIDTH_RANGE, HEIGHT_RANGE, ODD }
