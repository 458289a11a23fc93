/*
 * Shows a fixed, scrollable explanation of which Health Connect data is read (weight, steps and
 * sleep duration), how the data is stored on the phone, and that nothing is written back to Health
 * Connect.
 */
package com.lorlatro.healthbridge

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PermissionsRationaleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is built in code with no layout resource. A ScrollView takes only one direct
        // child, so all of the text goes into a single TextView.
        setContentView(ScrollView(this).apply { addView(TextView(context).apply { textSize = 16f; setPadding(40, 40, 40, 40); text = "Home OS запрашивает у Health Connect только вес, количество шагов и продолжительность сна. Доступ можно выдать отдельно для каждой категории и отозвать в настройках Health Connect.\n\nРазрешение на сон технически относится к записи сна целиком. Приложение запрашивает итоговую продолжительность; фазы, заметки и другие показатели не сохраняются.\n\nПолученные здесь данные сохраняются на телефоне в зашифрованном виде. Бета-версия не имеет доступа в интернет. Личная версия открывает существующий сайт Home OS; данные Health Connect автоматически на сайт не отправляются.\n\nПриложение не записывает показатели обратно в Health Connect. Фоновое чтение работает только после отдельного разрешения и включения синхронизации." }) })
    }
}
