package it.fensario.tsmed;

import androidx.appcompat.app.AppCompatActivity;

public class NuovaRicettaEsamiActivity extends AppCompatActivity {
}
