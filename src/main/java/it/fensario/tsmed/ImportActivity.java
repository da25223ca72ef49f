package it.fensario.tsmed;

import androidx.appcompat.app.AppCompatActivity;

public class ImportActivity extends AppCompatActivity {
}
