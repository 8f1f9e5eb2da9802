/*
 * Keeps reusable composable lambdas for the login screen: a person icon and a lock icon, both
 * tinted with the theme's primary color, and white button text reading "Войти". The text lambda
 * has a RowScope receiver, so it can only be invoked inside row content such as a button's.
 */
package com.lanvevo.wachat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsLogin {
  // Иконка Person
  internal val personIcon = @Composable {
    // The tint is read from MaterialTheme at call time, so it follows whichever theme encloses the
    // caller.
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = "Person Icon",
        tint = MaterialTheme.colorScheme.primary
    )
  }

  // Иконка Lock
  internal val lockIcon = @Composable {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = "Lock Icon",
        tint = MaterialTheme.colorScheme.primary
    )
  }

  // Текст "Войти"
  internal val loginButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Войти",        // Текст кнопки
        color = Color.White    // Цвет текста (белый)
    )
  }
}
